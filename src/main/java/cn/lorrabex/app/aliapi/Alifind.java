/*
 * Lets the user authorize an Alipay account and then either completes a fake login or recovers
 * paid-account information for a re-login. A button tap requests auth info from the server, and
 * onFinish routes each JSON reply by the request number at index 2. For number 43, a worker thread
 * runs the SDK's blocking AuthTask.authV2 and posts the result to aliHandler. On the main thread,
 * aliHandler checks the status and acts on the login mode stored in MainApp.m_User.m_WXstate. In
 * ReLogin mode a second request, number 93, returns the accounts shown in SelectUserDialog.
 */
package cn.lorrabex.app.aliapi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.login.SelectUserDialog;
import cn.lorrabex.app.utilitis.HttpAsyncTask;

import com.alipay.sdk.app.AuthTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class Alifind  extends AppCompatActivity implements HttpAsyncTask.OnListenerEvent  {

    private static final int SDK_PAY_FLAG = 1;
    /**
     * The what code that ties the auth thread's message to its case in aliHandler; any other code
     * falls through to default and is ignored.
     */
    private static final int SDK_AUTH_FLAG = 2;
    @SuppressLint("HandlerLeak")
    private final Handler aliHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // Prefixing a host and "?" makes the result string the query part of a
                        // URI, so getQueryParameter can read user_id from it; if the key is
                        // absent, aliuserid is null.
                        String returnurl = "https://app.songsapp.example?" + authResult.getResult();
                        Uri myloginUri = Uri.parse(returnurl);
                        String aliuserid = myloginUri.getQueryParameter("user_id");
                        // The stored login mode decides the next step: FakeLogin finishes locally,
                        // and ReLogin asks the server for the accounts paid by this Alipay user.
                        // Any other mode does nothing after a successful authorization.
                        if (MainApp.m_User.m_WXstate.contains("FakeLogin")) {
                            MainApp.m_User.setFakeLogin(Alifind.this, true);
                            Toast.makeText(Alifind.this, "授权登录成功。", Toast.LENGTH_LONG).show();
                            finish();
                        } else if (MainApp.m_User.m_WXstate.contains("ReLogin")) {
                            HashMap<String, String> dataTable = new HashMap<>();
                            dataTable.put("aliuserid", aliuserid);
                            // 93 is the value onFinish reads back at index 2 to take the
                            // account-selection branch.
                            HttpAsyncTask task = new HttpAsyncTask("https://app.songsapp.example/v2/ALIpay/findpay", 93, dataTable, Alifind.this);
                            task.executeOnExecutor(Executors.newCachedThreadPool());
                        }
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(Alifind.this, "支付宝未能正常授权！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onBegin(String tag) {
    }

    @Override
    public void onUpdate(String tag, int downbytes, int totalbytes) {

    }

    @Override
    public void onFinish(HttpAsyncTask task, HttpAsyncTask.HttpRetData ret) {
        // Both requests share this check: an empty body or text that is not a JSON array stops
        // with a Toast.
        if (TextUtils.isEmpty(ret.content)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray mjfb;
        try {
            mjfb = new JSONArray(ret.content);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // Index 0 holds the error code; a missing or non-numeric entry becomes -1 and so counts as
        // failure.
        int ivoerr = mjfb.optInt(0, -1);
        if (ivoerr != 0) {
            Toast.makeText(this, "未找到您的付费信息，请确认您选择的课本是否正确。", Toast.LENGTH_LONG).show();
            return;
        }
        // Index 2 picks the branch. 43 answers the button's request and 93 answers the ReLogin
        // lookup; other values are dropped without a message.
        int reqid = mjfb.optInt(2, 0);
        if (reqid == 43) {
            // The first string of the array at index 4 is passed unchanged to authV2; a missing
            // string gives "".
            final String authInfo =mjfb.optJSONArray(4).optString(0, "");
            Runnable authRunnable = new Runnable() {
                @Override
                public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(Alifind.this);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);
                // The result goes back through aliHandler so that it is handled on the main
                // thread, not on this worker thread.
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                aliHandler.sendMessage(msg);
                }
            };
            // 必须异步调用
            Thread authThread = new Thread(authRunnable);
            authThread.start();
        }else  if (reqid == 93 ){
            // The dialog is attached to the running MainActivity, found by class name in
            // MainApp.activities. If none is registered, no dialog appears, but this screen still
            // finishes.
            MainActivity mainActivity = (MainActivity) MainApp.activities.get("cn.lorrabex.app.MainActivity");
            if (mainActivity != null) {
                SelectUserDialog selectdlg = new SelectUserDialog(mainActivity, mjfb.optJSONArray(4));
                selectdlg.Show();
            }
            finish();
        }
    }

    /**
     * Span for the "go back" phrase of the decline text; a tap closes this screen without starting
     * authorization.
     */
    public class TextPartClickable extends ClickableSpan {
        //实现方法监听
        @Override
        public void onClick(@Nullable View widget) {
            finish();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The base call sets the default link state first, so the color and underline set next
            // take effect.
            super.updateDrawState(ds);
            //设置文本颜色
            ds.setColor(Color.BLUE);
            //设置下划线
            ds.setUnderlineText(true);
        }
    }

    @Override
    public void onCancel(String tag) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alifind);
        Button findButton = (Button) findViewById(R.id.btFind);
        findButton.setText("支付宝帐号授权");

        // The request carries an empty form and the number 43; onFinish turns the reply into the
        // authorization step.
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> dataTable = new HashMap<>();
                HttpAsyncTask task = new HttpAsyncTask("https://app.songsapp.example/v2/ALIpay/findaliauth", 43, dataTable, Alifind.this);
                task.executeOnExecutor(Executors.newCachedThreadPool());
            }
        });

        TextView tPrivate = (TextView)findViewById(R.id.tvPrivatePolicy);
        tPrivate.getPaint().setAntiAlias(true);//抗锯齿
        String sPrivate = "不同意跳转到支付宝授权（点此返回）";
        SpannableString privateSpannableString = new SpannableString(sPrivate);
        // Offsets 12 to 16 cover the four characters 点此返回 inside the parentheses. The exclusive
        // end stops before the closing parenthesis, so only that phrase is italic and clickable.
        privateSpannableString.setSpan(new StyleSpan(Typeface.ITALIC), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privateSpannableString.setSpan(new TextPartClickable(), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tPrivate.setText(privateSpannableString);
        // Without LinkMovementMethod, the ClickableSpan would receive no taps; the transparent
        // highlight hides the tap flash.
        tPrivate.setMovementMethod(LinkMovementMethod.getInstance());
        tPrivate.setHighlightColor(getResources().getColor(android.R.color.transparent));
        TextView tvfoot = (TextView) findViewById(R.id.tvBottom);
        tvfoot.setText("经典英语儿歌");
        Drawable drawable= getResources().getDrawable(R.drawable.ic_songs);
        drawable.setBounds(0, 0, 36, 36);//第一0是距左边距离，第二0是距上边距离，36分别是长宽
        tvfoot.setCompoundDrawables(drawable, null, null, null);
    }
}
