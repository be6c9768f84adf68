package cn.lorrabex.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.UserInfo;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 开屏页：按 prefs "CurBook" 建立 MainApp.m_Book，从服务器取课本名称、年级学期、封面和激活状态
 * (单元列表由首页自己取)；hasadv 为 1 时显示已下载的开屏广告 AdvTime 秒，然后进入 MainActivity。
 */
public class Advert extends BaseActivity {
    private Handler m_Handler;
    private boolean m_advDone = false;      // 广告已显示完
    private boolean m_bookDone = false;     // 课本信息已返回(或失败)
    private boolean m_started = false;

    private final Runnable m_rAdvEnd = new Runnable() {
        @Override
        public void run() {
            m_advDone = true;
            goMain();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);
        m_Handler = new Handler(Looper.getMainLooper());

        // 当前课本，0 为尚未选择课本，用 BookInfo 的缺省内容
        SharedPreferences sp = getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        MainApp.m_Book = new BookInfo();
        MainApp.m_Book.m_BookID = sp.getInt("CurBook", 0);
        if (MainApp.m_Book.m_BookID > 0) {
            HashMap<String, String> paras = new HashMap<>();
            paras.put("marketid", "D");
            paras.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
            paras.put("deviceid", MainApp.m_DeviceID);
            new HttpAsyncTask("https://app.songserver.example/v2/bookdata/bookinfo", 99, paras, this).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
        } else {
            m_bookDone = true;
        }

        if (getIntent().getIntExtra("hasadv", 0) == 1 && showAdvert()) {
            m_Handler.postDelayed(m_rAdvEnd, getAdvTime() * 1000L);
        } else {
            m_advDone = true;
        }
        goMain();
    }

    // 显示第一个已下载的开屏广告(advtype 大于 100 的是首页横幅)
    private boolean showAdvert() {
        if (MainApp.m_User.advList == null) {
            return false;
        }
        for (UserInfo.advInfo adv : MainApp.m_User.advList) {
            if (adv.advtype > 100) {
                continue;
            }
            File advfile = new File(MainApp.m_Datapath + "/advs/" + adv.advertimg);
            if (!advfile.isFile() || advfile.length() <= 0) {
                continue;
            }
            ImageView ivAdvert = findViewById(R.id.ivAdvert);
            if (adv.advtype == 2) {
                Glide.with(this).asGif().load(advfile).into(ivAdvert);
            } else {
                ivAdvert.setImageURI(Uri.fromFile(advfile));
            }
            ivAdvert.setOnClickListener(new AdvertClick(adv));
            return true;
        }
        return false;
    }

    private int getAdvTime() {
        int seconds = 3;
        String szAdvTime = MainApp.m_User.paraList.get("AdvTime");
        if (szAdvTime != null) {
            try {
                seconds = Integer.parseInt(szAdvTime.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return seconds;
    }

    // 课本信息和广告都结束后进入主页面
    private void goMain() {
        if (!m_advDone || !m_bookDone || m_started || isFinishing()) {
            return;
        }
        m_started = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 课本信息 id 99：[书名, 课本ID, 年级, 学期, 封面文件名, 封面网址, 已激活(1/0), 课本类型]
     */
    @Override
    public void doAPIResult(int nRetCode, String strMsg, JSONArray resultArray, String sz_errMsg, byte[] databuffer) {
        if (nRetCode == 99 && resultArray != null) {
            if (resultArray.optInt(1, 0) != MainApp.m_Book.m_BookID) {
                return;
            }
            MainApp.m_Book.m_BookName = resultArray.optString(0, MainApp.m_Book.m_BookName);
            MainApp.m_Book.m_GradeSem = resultArray.optString(2, "") + resultArray.optString(3, "");
            MainApp.m_Book.m_bookPhoto = resultArray.optString(4, "");
            MainApp.m_Book.m_bookPhotourl = resultArray.optString(5, "");
            MainApp.m_Book.m_actived = (resultArray.optInt(6, 0) == 1);
            MainApp.m_Book.m_Booktype = resultArray.optInt(7, 0);
        }
    }

    @Override
    public void onFinish(HttpAsyncTask task, HttpAsyncTask.HttpRetData retdata) {
        // 出错时只提示，课本保持缺省(未激活)
        super.onFinish(task, retdata);
        m_bookDone = true;
        goMain();
    }

    @Override
    public void onCancel(String tag) {
        Toast.makeText(this, "服务器通信已取消", Toast.LENGTH_LONG).show();
        m_bookDone = true;
        goMain();
    }

    @Override
    public void onDestroy() {
        m_Handler.removeCallbacks(m_rAdvEnd);
        super.onDestroy();
    }

    // 点击广告：opentype 0 用浏览器打开链接，1 在应用市场打开该包名
    public class AdvertClick implements View.OnClickListener {
        private final UserInfo.advInfo m_adv;

        private AdvertClick(UserInfo.advInfo adv) {
            m_adv = adv;
        }

        @Override
        public void onClick(View v) {
            if (m_adv.advertlink == null || m_adv.advertlink.length() <= 3) {
                return;
            }
            Uri uri;
            if (m_adv.opentype == 0) {
                uri = Uri.parse(m_adv.advertlink);
            } else if (m_adv.opentype == 1) {
                uri = Uri.parse("market://details?id=" + m_adv.advertlink);
            } else {
                return;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
