/*
 * Shows two payment QR codes for the current book and, when asked, checks with the server whether
 * payment went through. onCreate sends two code requests carrying the book ID, the sale price from
 * the intent and the device ID. doAPIResult handles each reply by its request code: it keeps the
 * trade number and draws the returned URL as a QR image. Each confirm button queries its own trade
 * number, and the reply to that query rewrites the button's label. Because the click handlers
 * compare the label with its first text, a later tap goes back instead of querying again. A
 * successful query also goes back after half a second.
 */
package cn.lorrabex.app.qcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrabex.app.Advert;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class Qcodepay extends BaseActivity {

    private ImageView          m_ivWXCode;
    private ImageView          m_ivALICode;
    private Button             m_btWXComplete;
    private Button             m_btAliComplete;
    private TextView           m_tvWXCode;
    private TextView           m_tvAliCode;
    /**
     * Trade numbers taken from the code replies. They are null until a reply arrives, and a
     * confirm tap sends no query while its number is null or empty.
     */
    private String             m_wxTradeNo;
    private String             m_aliTradeNo;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qcodepay);

        Intent intent   = getIntent();

        String saleprice = intent.getStringExtra("saleprice");

        HashMap<String, String> infos = new HashMap<>();

        infos.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
        infos.put("marketid", "D");
        infos.put("saleprice", saleprice);
        infos.put("deviceid", MainApp.m_DeviceID);

        // 47: WeChat pay code request
        new HttpAsyncTask("https://app.payserver.example/v2/WXpay/getpaycode", 47, infos, Qcodepay.this).executeOnExecutor(Executors.newCachedThreadPool());

        HashMap<String, String> aliinfos = new HashMap<>();

        aliinfos.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
        aliinfos.put("marketid", "D");
        aliinfos.put("saleprice", saleprice);
        aliinfos.put("deviceid", MainApp.m_DeviceID);

        // 48: Alipay pay code request
        new HttpAsyncTask("https://app.payserver.example/v2/ALIpay/getpaycode", 48, aliinfos, Qcodepay.this).executeOnExecutor(Executors.newCachedThreadPool());


        m_ivWXCode      = (ImageView) findViewById(R.id.ivWXCode);
        m_ivALICode     = (ImageView) findViewById(R.id.ivALICode);
        m_btWXComplete  = (Button)    findViewById(R.id.btWXComplete);
        m_btAliComplete = (Button)    findViewById(R.id.btAliComplete);
        m_tvWXCode      = (TextView)  findViewById(R.id.tvWXCode);
        m_tvAliCode     = (TextView)  findViewById(R.id.tvALICode);


        // This exact label is the state the click handlers test. While it is shown, a tap sends a
        // payment query; once a query reply has replaced it, a tap goes back.
        m_btWXComplete.setText("完成支付后请点击确认");
        m_btWXComplete.setOnClickListener(new wxCompleteClick());

        m_btAliComplete.setText("完成支付后请点击确认");
        m_btAliComplete.setOnClickListener(new AliCompleteClick());

        // The codes stay hidden behind a waiting text until doAPIResult draws them, and stay
        // hidden if the reply reports failure.
        m_ivWXCode.setVisibility(View.INVISIBLE);
        m_ivALICode.setVisibility(View.INVISIBLE);
        m_tvWXCode.setText("正在生成付款码");
        m_tvAliCode.setText("正在生成付款码");


    }

    /**
     * Finishes every activity and opens Advert with hasadv 0, doing both from a newly started
     * thread.
     */
    private void gobackThread() {

                new Thread(){
                    public void run(){

                        MainApp.getInstance().finishAllActivity();
                        Intent intent = new Intent(getApplicationContext(), Advert.class);
                        intent.putExtra("hasadv", 0);
                        startActivity(intent);

                    }
                }.start();

    }

    public class AliCompleteClick implements View.OnClickListener {

        private AliCompleteClick() {}

        @Override
        public void onClick(View view) {

            Button btComplete= (Button) view;

            // Any label other than the first one means a query reply has already arrived, so the
            // tap returns to Advert instead.
            if (btComplete.getText().toString().equals("完成支付后请点击确认")) {

                // Without a trade number the tap does nothing, and the label stays as it is.
                if (m_aliTradeNo != null && (m_aliTradeNo.length() > 0)) {

                    HashMap<String, String> infos = new HashMap<>();

                    infos.put("marketid", "D");
                    infos.put("tradeno", m_aliTradeNo);
                    infos.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));

                    // 12: Alipay payment query
                    new HttpAsyncTask("https://app.payserver.example/v2/ALIpay/querypay", 12, infos, Qcodepay.this).executeOnExecutor(Executors.newCachedThreadPool());


                }

            }
            else {

                gobackThread();

            }

        }
    }

    public class wxCompleteClick implements View.OnClickListener {

        private wxCompleteClick() {}

        @Override
        public void onClick(View view) {

            Button btComplete= (Button) view;

            // Same label test as AliCompleteClick, applied to the WeChat button and trade number.
            if (btComplete.getText().toString().equals("完成支付后请点击确认")) {

                if (m_wxTradeNo != null && (m_wxTradeNo.length() > 0)) {

                    HashMap<String, String> infos = new HashMap<>();

                    infos.put("marketid", "D");
                    infos.put("tradeno", m_wxTradeNo);
                    infos.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));

                    // 9: WeChat payment query
                    new HttpAsyncTask("https://app.payserver.example/v2/WXpay/querypay", 9, infos, Qcodepay.this).executeOnExecutor(Executors.newCachedThreadPool());


                }

            }
            else {

                gobackThread();

            }


        }
    }


    @Override
    public void doAPIResult(int reqType, String resultMsg, JSONArray taskresult, String errMsg, byte[] binfo) {

        if (reqType == 47) {

            // A reply reads as [code, status, trade number, URL]. The QR code is drawn only for
            // code 0 with status "success" in any letter case. The trade number is stored even
            // when the reply reports failure.
            int iretcode     = taskresult.optInt(0, -1);
            String szPaySucceed     = taskresult.optString(1, "");
            m_wxTradeNo             = taskresult.optString(2, "");
            String szurl            = taskresult.optString(3, "");

            if (iretcode == 0 && szPaySucceed.equalsIgnoreCase("success")) {

                // The 400x400 code uses error-correction level H, transparent background and black
                // modules, with the logo overlaid at a 0.2 scale.
                Bitmap wxLogo = MathTools.getBitmapFromVectorDrawable(this, R.drawable.ic_wechatg, 400, 400, true);
                Bitmap WXCode = MathTools.createQRCodewithLogo( szurl,  400, 400, "UTF-8", "H","1",
                        getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), wxLogo, 0.2f);

                m_ivWXCode.setImageBitmap(WXCode);
                m_ivWXCode.setVisibility(View.VISIBLE);
                m_tvWXCode.setText("微信扫码付款");
            }

        }
        else if (reqType == 48) {

            int iretcode     = taskresult.optInt(0, -1);
            String szPaySucceed     = taskresult.optString(1, "");
            m_aliTradeNo            = taskresult.optString(2, "");
            String szurl            = taskresult.optString(3, "");

            if (iretcode == 0 && szPaySucceed.equalsIgnoreCase("success")) {

                Bitmap aliLogo  = MathTools.getBitmapFromVectorDrawable(this, R.drawable.ic_alig, 400, 400, true);
                Bitmap AliCode  = MathTools.createQRCodewithLogo( szurl,400, 400, "UTF-8", "H","1",
                        getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), aliLogo, 0.2f);

                m_ivALICode.setImageBitmap(AliCode);
                m_ivALICode.setVisibility(View.VISIBLE);
                m_tvAliCode.setText("支付宝扫码付款");
            }

        }
        else if (reqType == 9) {

            // Only the exact text "SUCCESS" counts as paid. Any other value, including a missing
            // one, changes the label, so the next tap goes back.
            String szall_result = taskresult.optString(0, "");
            if (!szall_result.equals("SUCCESS")) {
                m_btWXComplete.setText("支付出现问题，请稍后再试，点击返回。");
            }
            else {
                m_btWXComplete.setText("支付成功，正在返回。如未能返回请点击。");

                // The 500 ms delay leaves the success label visible before every activity is
                // finished. A tap during that time also goes back, since the label has already
                // changed.
                Handler handler =new Handler();
                Runnable runnable=new Runnable(){
                    @Override
                    public void run() {
                        gobackThread();

                    }
                };
                handler.postDelayed(runnable, 500);// 打开定时器，执行操作
            }
        }
        else if (reqType == 12) {

            String szall_result = taskresult.optString(0, "");
            // Three statuses count as paid here: TRADE_SUCCESS, TRADE_FINISHED and SUCCESS.
            // Anything else changes the label the same way as for WeChat.
            if (!szall_result.equals("TRADE_SUCCESS") && !szall_result.equals("TRADE_FINISHED") && !szall_result.equals("SUCCESS")) {
                m_btAliComplete.setText("支付出现问题，请稍后再试，点击返回。");
            }
            else {

                m_btAliComplete.setText("支付成功，正在返回。如未能返回请点击。");


                Handler handler =new Handler();
                Runnable runnable=new Runnable(){
                    @Override
                    public void run() {
                        gobackThread();

                    }
                };
                handler.postDelayed(runnable, 500);// 打开定时器，执行操作

            }


        }



    }

}
