/*
 * Shows the outcome of an Alipay payment and then restarts the app from the Advert screen.
 * onCreate reads the RESULT extra: "9000" starts a five-second countdown that ends by querying the
 * server for the trade status, and any other value reports failure. onFinish sets the button text
 * from the server's trade status. Button clicks and gobackThread share goBacktime, which blocks a
 * return for three seconds after the last one was triggered.
 */
package cn.lorrabex.app.aliapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.lorrabex.app.Advert;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.HttpAsyncTask;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class Alipayresult extends AppCompatActivity implements HttpAsyncTask.OnListenerEvent {

    /**
     * Kept so that onDestroy can cancel the countdown before its query fires.
     */
    private CountDownTimer m_countDownTimer;
    private Button buttonback;
    /**
     * Time of the last return trigger; a click acts only when more than 3000 ms have passed since
     * then.
     */
    private long goBacktime;

    /**
     * Closes every activity through MainApp and starts Advert with hasadv 0. It then resets
     * goBacktime, so a click within the next 3 seconds is ignored.
     */
    private void gobackThread(){
        new Thread() {
            @Override
            public void run() {
                // 关闭全部页面，从广告页重新启动
                MainApp.getInstance().finishAllActivity();
                Intent intent = new Intent(getApplicationContext(), Advert.class);
                intent.putExtra("hasadv",0);
                startActivity(intent);
            }
        }.start();
        goBacktime = System.currentTimeMillis();
    }

    @Override
    public void onBegin(String tag) {
    }

    @Override
    public void onUpdate(String tag, int downbytes, int totalbytes) {
    }

    @Override
    public void onFinish(HttpAsyncTask task, HttpAsyncTask.HttpRetData ret) {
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
        // Index 0 is the error code (missing becomes -1); on error, the server's message at index
        // 1 is shown as is.
        int ivoerr = mjfb.optInt(0, -1);
        if (ivoerr != 0) {
            Toast.makeText(this, mjfb.optString(1,""), Toast.LENGTH_LONG).show();
            return ;
        }
        int reqid = mjfb.optInt(2, 0);
        // 12 is the number given to the querypay request in the countdown's onFinish.
        if (reqid == 12) {
            String tradestatus = mjfb.optJSONArray(4).optString(0,"");
            // Any of these three trade states counts as paid; any other state, including a missing
            // one, takes the problem branch.
            if (tradestatus.equals("TRADE_SUCCESS") || tradestatus.equals("TRADE_FINISHED") || tradestatus.equals("SUCCESS")) {
                buttonback.setText("支付成功，正在返回。如未能返回请点击。");
                goBacktime = System.currentTimeMillis();
                // 延时返回
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        gobackThread();
                    }
                }, 500);
            } else {
                buttonback.setText("支付出现问题，请稍后再试，点击返回。");
                // Moving goBacktime 3000 ms into the past makes the button respond to the next
                // click instead of waiting 3 seconds.
                goBacktime = System.currentTimeMillis() - 3000;
            }
        } else {
            Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancel(String tag) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipayresult);

        buttonback = (Button) findViewById(R.id.ButtonBack);
        buttonback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // 3秒以后才可以返回
                if (System.currentTimeMillis() - goBacktime > 3000) {
                    // Matching the text also blocks clicks while the waiting or countdown text is
                    // shown, because only the three final messages allow a return.
                    String szTemp = buttonback.getText().toString();
                    if (szTemp.equals("支付失败，正在返回。如未能返回请点击。")
                            || szTemp.equals("支付出现问题，请稍后再试，点击返回。")
                            || szTemp.equals("支付成功，正在返回。如未能返回请点击。")) {
                        gobackThread();
                    }
                }
            }
        });
        m_countDownTimer = null;
        Intent intent = getIntent();
        // Only the exact value "9000" starts the confirmation; a missing extra or any other value
        // takes the failure branch.
        String strret = intent.getStringExtra("RESULT");
        if (TextUtils.equals(strret,"9000"))
        {
            buttonback.setText("正在支付，请稍候......");
            // Ticks every 1000 ms for 5000 ms and shows whole seconds left, truncated: for
            // example, 3400 ms left shows 3.
            m_countDownTimer = new CountDownTimer(5000, 1000 ) {
                public void onTick(long millisUntilFinished) {
                    String szTemp = "正在确认支付，请稍候（" + (int)(millisUntilFinished/1000) + "）秒，不要退出本页面。";
                    buttonback.setText(szTemp);
                }
                public void onFinish() {
                    // The query uses the trade number and book id held in MainApp from the payment
                    // step, plus the fixed marketid "D".
                    HashMap<String,String> dataTable = new HashMap<>();
                    dataTable.put("marketid","D");
                    dataTable.put("tradeno",MainApp.m_User.m_CurTradeNo);
                    dataTable.put("bookid",String.valueOf(MainApp.m_Book.m_BookID));
                    HttpAsyncTask task = new HttpAsyncTask("https://app.songsapp.example/v2/ALIpay/querypay", 12, dataTable, Alipayresult.this);
                    task.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }.start();
        }
        else
        {
            buttonback.setText("支付失败，正在返回。如未能返回请点击。");
            goBacktime = System.currentTimeMillis();
            // 延时返回
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    gobackThread();
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a countdown that has not finished from sending the query after this
        // screen is gone.
        if (null != m_countDownTimer) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }
    }
}
