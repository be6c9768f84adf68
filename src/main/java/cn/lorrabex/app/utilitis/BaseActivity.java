/*
 * Serves as the shared base for the app's activities: it registers each activity with MainApp,
 * loads five short sound effects from MainApp.m_Datapath and handles the back key. HTTP replies
 * arrive in onFinish, which parses a JSON array and, when the code is 0, passes the parts to
 * doAPIResult for subclasses to override. Permission requests go out through requestPermission,
 * and the system reply comes back through onRequestPermissionsResult to a static listener.
 * BaseFragment.onViewCreated keeps m_CurFragment and m_pressed current, and both onFinish and
 * onKeyDown read them.
 */
package cn.lorrabex.app.utilitis;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.application.MainApp;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseActivity extends AppCompatActivity  implements HttpAsyncTask.OnListenerEvent {

    /**
     * Fragments call navigate on this controller in goHome, goSelectBook and goBuy, so it has to
     * be assigned before any of those run.
     */
    public NavController m_navController;

    /**
     * BaseFragment.onViewCreated sets this, so it points at the fragment whose view was created
     * most recently; onFinish and onKeyDown read its wait popup through it.
     */
    public BaseFragment m_CurFragment;
    /**
     * This is static, so one listener serves every activity. Each requestPermission call replaces
     * the previous one, and a result goes to the listener stored last, which it then clears.
     */
    public static AndroidBasePermissionListener PermissionListener;
    /**
     * Counts back presses on the HOME fragment through the values 0, 1 and 2; each fragment's
     * onViewCreated resets it to 0, and so does the exit branch.
     */
    public int m_pressed;              // 退出计数器

    /**
     * All five players are created and prepared in onCreate, then released and set to null in
     * onDestroy; the null checks in the Play methods turn any call after destroy into a no-op.
     */
    private MediaPlayer m_PlayerClick;          // 单击效果
    private MediaPlayer m_PlayerRight;           // 正确效果
    private MediaPlayer m_PlayerWrong;           // 错误效果
    private MediaPlayer m_PlayerSucess;          // 胜利
    private MediaPlayer m_PlayerFail;            // 失败操作

    /**
     * Rewinding to 0 before start means a repeat call restarts the sound even while it is still
     * playing; nothing plays when the user setting m_openAudio is off.
     */
    public void PlayClick()             // 播放单击操作
    {
        if (m_PlayerClick != null) {
            if (MainApp.m_User.m_openAudio) {
                m_PlayerClick.seekTo(0);
                m_PlayerClick.start();
            }
        }
    }

    public void PlayRight() // 播放正确操作
    {
        if (m_PlayerRight != null) {
            if (MainApp.m_User.m_openAudio) {
                m_PlayerRight.seekTo(0);
                m_PlayerRight.start();
            }
        }
    }

    public void PlaySucess() // 播放胜利效果
    {
        if (m_PlayerSucess != null) {
            if (MainApp.m_User.m_openAudio) {
                m_PlayerSucess.seekTo(0);
                m_PlayerSucess.start();
            }
        }
    }

    public void PlayFail() // 播放失败效果
    {
        if (m_PlayerFail != null) {
            if (MainApp.m_User.m_openAudio) {
                m_PlayerFail.seekTo(0);
                m_PlayerFail.start();
            }
        }
    }

    public void PlayWrong() // 播放错误操作
    {
        if (m_PlayerWrong != null) {
            if (MainApp.m_User.m_openAudio) {
                m_PlayerWrong.seekTo(0);
                m_PlayerWrong.start();
            }
        }
    }
    public interface AndroidBasePermissionListener {
        void permissionResult(int requestCode, @NonNull int[] grantResults);
    }
    /**
     * Stops at the first permission that is not granted; called with no arguments, the loop never
     * runs and the result is true.
     */
    public boolean hasPermission(String... permissions)
    {
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(this, permission)!= PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The system dialog is asynchronous, so the listener runs later from
     * onRequestPermissionsResult and receives the same requestCode unchanged.
     */
    public void requestPermission(int requestCode, AndroidBasePermissionListener permissionListener, String ... permissions)
    {
        //保存监听
        PermissionListener = permissionListener;
        //请求权限
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration happens here, and the matching removal happens in onDestroy and also in
        // onKeyDown for activities other than MainActivity.
        MainApp.addActivity(this.getClass().getName(),this);// 增加页面对象
        m_pressed = 0;
        m_PlayerClick = new MediaPlayer();
        // reset returns the player to the idle state, then the same file is set and prepared again
        // so later Play calls can work; an IOException during this reload is only printed, and the
        // player stays unprepared.
        m_PlayerClick.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.m_Datapath+"/click.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        m_PlayerWrong = new MediaPlayer();
        m_PlayerWrong.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.m_Datapath+"/wrong.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        m_PlayerRight = new MediaPlayer();
        m_PlayerRight.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.m_Datapath+"/right.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        m_PlayerSucess = new MediaPlayer();
        m_PlayerSucess.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.m_Datapath+"/sucess.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        m_PlayerFail = new MediaPlayer();
        m_PlayerFail.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.m_Datapath+"/fail.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // All five files share one try block, so an IOException stops the rest: if wrong.mp3 is
        // missing, click is ready but wrong, right, sucess and fail are left unprepared.
        try {
            m_PlayerClick.setDataSource(MainApp.m_Datapath+"/click.mp3");
            m_PlayerClick.prepare();
            m_PlayerClick.setVolume(0.3f, 0.3f);

            m_PlayerWrong.setDataSource(MainApp.m_Datapath+"/wrong.mp3");
            m_PlayerWrong.prepare();
            m_PlayerWrong.setVolume(0.1f, 0.1f);

            m_PlayerRight.setDataSource(MainApp.m_Datapath+"/right.mp3");
            m_PlayerRight.prepare();
            m_PlayerRight.setVolume(0.3f, 0.3f);

            m_PlayerSucess.setDataSource(MainApp.m_Datapath+"/sucess.mp3");
            m_PlayerSucess.prepare();
            m_PlayerSucess.setVolume(0.3f, 0.3f);

            m_PlayerFail.setDataSource(MainApp.m_Datapath+"/fail.mp3");
            m_PlayerFail.prepare();
            m_PlayerFail.setVolume(0.1f, 0.1f);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把权限请求结果转交给保存的监听
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Goes to the listener last stored by requestPermission, whichever activity stored it. It is
        // cleared first, so it keeps no activity alive; with none stored the result is dropped.
        AndroidBasePermissionListener listener = PermissionListener;
        PermissionListener = null;
        if (listener != null)
            listener.permissionResult(requestCode, grantResults);
    }

    @Override
    public void onDestroy() {
        // The activity is taken out of MainApp's registry before super.onDestroy runs.
        MainApp.removeActivity(this);// 删除页面对象
        super.onDestroy();
        // stop is called only on a player that is playing; release frees the native player, and
        // setting the field to null makes the Play methods skip it.
        if (m_PlayerClick != null) {
            if (m_PlayerClick.isPlaying()) {
                m_PlayerClick.stop();
            }
            m_PlayerClick.release();
            m_PlayerClick = null;
        }
        if (m_PlayerWrong != null) {
            if (m_PlayerWrong.isPlaying()) {
                m_PlayerWrong.stop();
            }
            m_PlayerWrong.release();
            m_PlayerWrong = null;
        }
        if (m_PlayerRight != null) {
            if (m_PlayerRight.isPlaying()) {
                m_PlayerRight.stop();
            }
            m_PlayerRight.release();
            m_PlayerRight = null;
        }
        if (m_PlayerSucess != null) {
            if (m_PlayerSucess.isPlaying()) {
                m_PlayerSucess.stop();
            }
            m_PlayerSucess.release();
            m_PlayerSucess = null;
        }
        if (m_PlayerFail != null) {
            if (m_PlayerFail.isPlaying()) {
                m_PlayerFail.stop();
            }
            m_PlayerFail.release();
            m_PlayerFail = null;
        }
    }
    /**
     * The reply must be a JSON array of [code, message, result type, result message, result
     * array]. For example, [0,"",2,"ok",[...]] leads to doAPIResult(2, "ok", [...], ...). A
     * nonzero code, or a missing one (read as -1), shows the message and closes the wait popup.
     */
    @Override
    public void onFinish(HttpAsyncTask task, HttpAsyncTask.HttpRetData retdata)
    {
        JSONArray jsonArray;

        // TextUtils.isEmpty is also true for null, so an empty or missing reply shows a toast and
        // returns without calling doAPIResult.
        if (TextUtils.isEmpty(retdata.content)) {
            Toast.makeText(this, "服务器数据为空。",Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // If the text does not parse as a JSON array, for example an object or HTML, a toast
            // appears and nothing more happens.
            jsonArray = new JSONArray(retdata.content);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return ;
        }
        // optInt turns numeric strings into numbers, so ["5","busy"] gives retCode 5 and the toast
        // "busy".
        int retCode = jsonArray.optInt(0,-1);
        String retMsg = jsonArray.optString(1,"");    // 错误消息
        if (retCode != 0) {
            Toast.makeText(this, retMsg, Toast.LENGTH_LONG).show();
            // 出错时关闭当前页面的等待窗口，否则触摸和返回键一直被拦截
            if (m_CurFragment != null && m_CurFragment.pop_WaitWindow != null && m_CurFragment.pop_WaitWindow.isShowing())
                m_CurFragment.pop_WaitWindow.dismiss();
        } else {
            int resultType = jsonArray.optInt(2,0);
            String resultMsg = jsonArray.optString(3, "");
            // optJSONArray returns null when element 4 is missing or is not an array, so
            // doAPIResult can receive a null resultArray.
            JSONArray resultArray = jsonArray.optJSONArray(4);
            // 设置前面的错误代码消息
            if (retdata.err_msg.equals("")){
                retdata.err_msg = retMsg;
            }
            // 做后续处理
            doAPIResult(resultType, resultMsg,resultArray, retdata.err_msg, retdata.databuffer);
        }
    };

    @Override
    // 在首页连按返回键退出系统
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back go to the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The check is an exact class-name match; in any other activity, back removes the
            // activity through MainApp and consumes the key.
            if (!this.getClass().getName().equals("cn.lorrabex.app.MainActivity")) {
                MainApp.removeActivity(this);
                return true;
            }
            MainActivity t_mainAct = (MainActivity) this;
            PopupWindow t_popWindow = t_mainAct.m_CurFragment.pop_WaitWindow;
            // While the current fragment's wait popup is showing, back is swallowed.
            if (t_popWindow != null && t_popWindow.isShowing()) {
                // 通信没结束不能退出
                return true;
            }
            PlayClick();
            if ("HOME".equals(t_mainAct.m_CurFragment.m_name)) {
                // On HOME, the first press only sets the counter to 1, the second shows the
                // warning and sets it to 2, and the third calls ExitFunction and resets it to 0;
                // all three return false.
                if (m_pressed == 0) {
                    m_pressed = 1;
                } else if (m_pressed == 1) {
                    String str = "再按一次返回键将退出程序。";
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                    m_pressed = 2;
                } else if (m_pressed == 2) {
                    t_mainAct.ExitFunction();
                    m_pressed = 0;
                }
                return false;
            } else {
                // Outside HOME, back navigates up, and the result of onSupportNavigateUp becomes
                // the return value.
                return  onSupportNavigateUp();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These three progress callbacks do nothing here; onFinish is the only HttpAsyncTask callback
     * that does work.
     */
    @Override
    public void onBegin(String tag) {
        //正在运行中
    }

    @Override
    public void onUpdate(String tag, int current, int total) {
        //总数total,当前执行的为current
    }

    @Override
    public void onCancel(String tag) {
        //被中断
    }


    // 类似JS的回调函数
    public void doAPIResult(int nRetCode, String strMsg, JSONArray resultArray, String sz_errMsg, byte[] databuffer){

    };

}
