/*
 * Shows the purchase screen for the current book (MainApp.m_Book) in two tabs: one holds the book
 * detail, the price and three payment buttons, and the other lists the user's past orders. Each
 * server request goes through HttpAsyncTask with a numeric task id, and doAPIResult handles the
 * replies by branching on that id. Id 5 fills the detail, 6 and 8 start a WeChat payment, 7
 * rebuilds the order table, and 10 and 11 start an Alipay payment on a worker thread. Prices
 * arrive as integers whose last two digits are the fraction and are formatted by string slicing.
 * onResume re-reads MainApp.m_Book.m_actived to show or hide the buy buttons.
 */
package cn.lorrabex.app.columns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.Advert;
import cn.lorrabex.app.BeforeMain;
import cn.lorrabex.app.R;
import cn.lorrabex.app.aliapi.Alipayresult;
import cn.lorrabex.app.aliapi.PayResult;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.qcode.Qcodepay;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.InforDialog;
import cn.lorrabex.app.utilitis.MathTools;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class goBuy extends BaseFragment {
    /**
     * m_tbContentlist gets one row per content or payment line from reply 5, while m_tbOrderlist
     * is cleared and refilled on every reply 7.
     */
    private TableLayout m_tbContentlist,m_tbOrderlist;
    private LinearLayout m_llbuyPannel;
    private Button m_btWXBuy,m_btAliBuy,m_btCodePay;
    private TextView m_tvBookDetail,m_tvOldprice;
    /**
     * Formatted original-price label, built in reply 5 and shown again by onResume whenever the
     * book is not bought; it is empty until that reply arrives.
     */
    private String m_stroldprice;
    /**
     * Sale price from reply 5, with the last two digits as the fraction (1990 is shown as 19.90).
     * It defaults to 9999 when the reply lacks it and stays 0 before any reply. Each buy click
     * posts it as saleprice, and it is handed to Qcodepay.
     */
    private int m_saleprice;
    /**
     * Created anew in the Alipay branch of doAPIResult; the pay thread sends its result map here.
     */
    private Handler aliHandler;
    /**
     * The message code the pay thread uses for Alipay results; handleMessage acts only on this
     * code and ignores any other.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Receives the Alipay result on the looper of the thread that built it in doAPIResult, not on
     * the pay thread. It then opens Alipayresult with the status string in the RESULT extra.
     */
    @SuppressLint("HandlerLeak")
    public class aliPayHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // msg.obj is the Map returned by PayTask.payV2, and PayResult pulls the
                    // resultStatus entry out of it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    Intent aliresult=new Intent(m_act, Alipayresult.class);
                    aliresult.putExtra("RESULT",resultStatus);
                    m_act.startActivity(aliresult);
                    break;
                default:
            }
        }
    }
    /**
     * Every reply array is read by position with opt defaults, so a short or missing entry yields
     * the default instead of throwing. Ids without a branch here are ignored.
     */
    @Override
    @SuppressLint("RtlHardcoded")
    public void doAPIResult(int id, String strMsg,JSONArray anylist,String errmsg,byte[] data){
        // Reply 5 holds the book detail by position: 0 error code, 1 original price, 2 sale price,
        // 3 HTML detail text, 4 content lines separated by CRLF, 5 paid amount, 6 pay time, 7 the
        // text shown as the valid-until line.
        if( id == 5){
            int errorcode=anylist.optInt(0,0);
            // Error code 0 shows BeforeMain and calls goHome. The fields below are still read and
            // applied to the views afterwards.
            if(errorcode == 0){
                BeforeMain mainform=new BeforeMain(m_act);
                mainform.Show();
                goHome();
            }
            // A missing original price falls back to 9999, which the formatting below shows as
            // 99.99.
            int oldprice=anylist.optInt(1,9999);
            m_saleprice=anylist.optInt(2,9999);
            String bookdetail=anylist.optString(3,"");
            String bookcontent=anylist.optString(4,"");
            int paytotalfee=anylist.optInt(5,-1);
            String paytime=anylist.optString(6,"");
            String paydue=anylist.optString(7,"");
            m_tvBookDetail.setText(Html.fromHtml(bookdetail));
            // The price is split before its last two digits: 2990 gives "29" + "." + "90" =
            // "29.90". Below 100 there may be fewer than three digits, so 100 is added first and
            // only the last two are kept: 5 becomes 105, giving "0.05".
            if(oldprice >= 100) {
                m_stroldprice = String.valueOf(oldprice);
                m_stroldprice = "原价："+m_stroldprice.substring(0, m_stroldprice.length() - 2) + "." + m_stroldprice.substring(m_stroldprice.length() - 2);
            }else {
                m_stroldprice = String.valueOf(oldprice + 100);
                m_stroldprice = "原价：0." +m_stroldprice.substring(m_stroldprice.length() - 2);
            }
            // tvNewprice is looked up on each reply rather than kept in a field.
            TextView tvnewprice = vroot.findViewById(R.id.tvNewprice);
            // A bought book clears the strike-through, hides the new price and lists three payment
            // lines in place of the content lines.
            if(MainApp.m_Book.m_actived){//已经购买
                m_tvOldprice.setPaintFlags(m_tvOldprice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                m_tvOldprice.setText("本书您已购买");
                tvnewprice.setVisibility(View.INVISIBLE);
                String[] conlines;
                // The paid amount uses the same slicing as the prices: 1500 gives 15.00. A
                // negative amount, including the -1 default, is printed as 0.00 instead of going
                // through the +100 step.
                if(paytotalfee >= 100) {
                    String strvalue=String.valueOf(paytotalfee);
                    strvalue="￥"+strvalue.substring(0, strvalue.length() - 2) + "." + strvalue.substring(strvalue.length() - 2);
                    conlines = new String[]{"支付金额：" + strvalue,
                            "支付时间：" + paytime,
                            "有效日期：" + paydue};
                }else if(paytotalfee < 0) {
                    conlines = new String[]{"支付金额：￥0.00",
                            "支付时间：" + paytime,
                            "有效日期：" + paydue};
                }else {
                    String strvalue=String.valueOf(paytotalfee+100);
                    strvalue="￥0." +strvalue.substring(strvalue.length()-2);
                    conlines = new String[]{"支付金额：" + strvalue,
                            "支付时间：" + paytime,
                            "有效日期：" + paydue};
                }
                // Each non-empty line becomes its own TableRow holding one TextView, with a 28dp
                // indicator icon at its start.
                for(String subline:conlines) {
                    if (subline.length()>0) {
                        TableRow bookline = new TableRow(m_act);
                        TextView bookText = new TextView(m_act);
                        bookText.setLineSpacing(0.0f, 1.2f);
                        bookText.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        bookText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        bookText.setText(subline);
                        bookText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        Drawable drawable = getResources().getDrawable
                                (R.drawable.ic_icon_indicator);
                        //一定要调用这个方法，将资源文件的大小传给drawable
                        drawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp28),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                        // setCompoundDrawables uses the bounds the drawable already has, which is
                        // why setBounds must run before this call; without it the icon has no
                        // size.
                        bookText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        bookText.setCompoundDrawables(drawable, null, null, null);
                        bookline.addView(bookText);
                        m_tbContentlist.addView(bookline);
                    }
                }
            }else {
                // The original price is struck through and shown only when it exceeds the sale
                // price by more than 50. With a sale price of 1990, an original of 2990 is shown,
                // while 2030 stays under the 2040 limit and is hidden.
                if(oldprice > (m_saleprice+50)){
                    m_tvOldprice.getPaint().setFlags(m_tvOldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    m_tvOldprice.setText(m_stroldprice);
                    m_tvOldprice.setVisibility(View.VISIBLE);
                }else {
                    m_tvOldprice.setVisibility(View.GONE);
                }
                tvnewprice.setVisibility(View.VISIBLE);
                // Sale price formatting: 1990 gives "19" + "." + "90" = 19.90, and 80 becomes 180,
                // giving 0.80.
                if(m_saleprice >= 100) {
                    String strvalue=String.valueOf(m_saleprice);
                    strvalue="￥"+strvalue.substring(0, strvalue.length() - 2) + "." + strvalue.substring(strvalue.length() - 2);
                    tvnewprice.setText(strvalue);
                }else{
                    String strvalue=String.valueOf(m_saleprice+100);
                    strvalue="￥0."+strvalue.substring(strvalue.length()-2);
                    tvnewprice.setText(strvalue);
                }
                // Content lines are split on CRLF only. Empty pieces, such as those from a doubled
                // CRLF, are skipped by the length check below.
                String[] conlines = bookcontent.split("\r\n");
                for(String subline:conlines) {
                    if (subline.length()>0) {
                        TableRow bookline = new TableRow(m_act);
                        TextView bookText = new TextView(m_act);
                        bookText.setLineSpacing(0.0f, 1.2f);
                        bookText.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        bookText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        bookText.setText(subline);
                        bookText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        Drawable drawable = getResources().getDrawable
                                (R.drawable.ic_icon_indicator);
                        //一定要调用这个方法，将资源文件的大小传给drawable
                        drawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp28),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                        // Same as in the bought branch: the bounds set above are what
                        // setCompoundDrawables uses.
                        bookText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        bookText.setCompoundDrawables(drawable, null, null, null);
                        bookline.addView(bookText);
                        m_tbContentlist.addView(bookline);
                    }
                }
            }
        }else if( id == 6 || id == 8) {
            int errorcode=anylist.optInt(0,-1);
            String errorbuf=anylist.optString(1,"");
            if(errorcode == 0 && errorbuf.equals("success")){
                // The trade number is stored on MainApp.m_User before the pay request is sent, so
                // it is set even if the app check below stops the payment.
                MainApp.m_User.m_CurTradeNo=anylist.optString(2,"");
                JSONObject json = anylist.optJSONObject(3);
                if (json != null) {
                    // A missing return_code or result_code defaults to SUCCESS, so only an
                    // explicit other value leads to an error toast.
                    String return_code = json.optString("return_code", "SUCCESS");
                    if (return_code.equals("SUCCESS")) {
                        String result_code = json.optString("result_code", "SUCCESS");
                        if (result_code.equals("SUCCESS")) {
                            String AppID = json.optString("appid");
                            String NonceStr = json.optString("noncestr");
                            String Package = json.optString("package");
                            String PartnerId = json.optString("partnerid");
                            String PrepayId = json.optString("prepayid");
                            String Timestamp = json.optString("timestamp");
                            String Sign = json.optString("sign");
                            // The API object is built and registered with the app id taken from
                            // the server reply. If MathTools reports the app as not installed or
                            // not supported, the method returns without sending anything and
                            // without a toast here.
                            IWXAPI wxapi = WXAPIFactory.createWXAPI(m_act, AppID);
                            wxapi.registerApp(AppID);
                            if(!MathTools.isWXAppInstalledAndSupported(wxapi))
                                return;
                            // Every PayReq field is copied unchanged from the server JSON, and the
                            // sign comes along with them from that same object.
                            PayReq request = new PayReq();
                            request.appId = AppID;
                            request.nonceStr = NonceStr;
                            request.packageValue = Package;
                            request.partnerId = PartnerId;
                            request.prepayId = PrepayId;
                            request.timeStamp = Timestamp;
                            request.sign = Sign;
                            wxapi.sendReq(request);
                        }else{
                            // The errmsg parameter is overwritten with the server's description,
                            // or with the fixed fallback text when none is given.
                            errmsg = json.optString("err_code_des", "微信支付失败。");
                            Toast.makeText(m_act, errmsg,Toast.LENGTH_LONG).show();
                        }
                    }else{
                        errmsg = json.optString("return_msg", "微信支付调用返回错误。");
                        Toast.makeText(m_act, errmsg,Toast.LENGTH_LONG).show();
                    }
                }
            }
        }else if( id == 7){
            m_tbOrderlist.removeAllViews();
            if(anylist != null) {
                try {
                    for (int i = 0; i < anylist.length(); i++) {
                        // getJSONArray throws when an element is not an array. The catch below
                        // then ends the loop, but rows already added stay and the spinner is still
                        // dismissed.
                        JSONArray onelist = anylist.getJSONArray(i);
                        // Order fields by position: 0 order id, 1 userid (this picks the button
                        // style and the resume endpoint), 2 book name, 3 grade name, 4 amount, 5
                        // pay time, 6 status in paydue, 7 cover file name, 8 cover URL, 9 book id,
                        // 10 sem name.
                        int payid = onelist.optInt(0, 0);
                        int userid = onelist.optInt(1, -1);
                        final String bookname = onelist.optString(2, "");
                        final String gradename = onelist.optString(3, "");
                        int paytotalfee = onelist.optInt(4, -1);
                        final String paytime = onelist.optString(5, "");
                        final String paydue = onelist.optString(6, "");
                        String bookface = onelist.optString(7, "");
                        String bookfaceurl = onelist.optString(8, "");
                        int bookid = onelist.optInt(9, 0);
                        final String semname = onelist.optString(10, "");
                        // Covers live under m_Datapath/book<bookid>/face/<bookface>; for example,
                        // bookid 12 and bookface a.png give .../book12/face/a.png. An order is
                        // skipped entirely when that folder neither exists nor can be created.
                        String datepath = MainApp.m_Datapath + "/book" + bookid + "/" + "face";
                        String strbookface = datepath + "/" + bookface;
                        File dtpath = new File(datepath);
                        if (dtpath.exists() || dtpath.mkdirs()) {
                            final TableRow lineBook = new TableRow(m_act);
                            TableLayout.LayoutParams lp = new TableLayout.LayoutParams();
                            lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            lineBook.setLayoutParams(lp);
                            lineBook.setBackgroundResource(R.drawable.shape_textview);
                            lineBook.setGravity(Gravity.CENTER);
                            LinearLayout focusLayout = new LinearLayout(m_act);
                            focusLayout.setOrientation(LinearLayout.HORIZONTAL);
                            focusLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            focusLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                    0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            // All four cells have zero width, so their weights alone share the
                            // row: 18 for the caption, 7 for the amount, 7 for the time and 5 for
                            // the button, out of 37 in total.
                            TableRow.LayoutParams llp = new TableRow.LayoutParams(0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 18.0f);
                            llp.gravity = Gravity.CENTER;
                            focusLayout.setLayoutParams(llp);
                            final ImageView ivFocus = new ImageView(m_act);
                            int imgw = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
                            int imgh = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(imgw,
                                    imgh);
                            ilp.gravity = Gravity.CENTER;
                            ilp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            ivFocus.setLayoutParams(ilp);
                            ivFocus.setScaleType(ImageView.ScaleType.FIT_XY);
                            // The corner radius is 10 pixels. img_default is shown while loading
                            // or for a null URL, and img_load_failure is shown when the load
                            // fails.
                            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10))
                                    .placeholder(R.drawable.img_default)
                                    .fallback(R.drawable.img_default)
                                    .error(R.drawable.img_load_failure);
                            // glideGetbookListener draws the loaded drawable onto a software
                            // Canvas, and hardware bitmaps cannot be drawn there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // VERSION_CODES.O即Android 8.0以上 禁用硬件位图
                                options.disallowHardwareConfig();
                            }
                            // A present, non-empty local cover file is shown directly. Otherwise
                            // the cover is fetched from the URL with Glide's disk cache turned
                            // off, and the listener writes it as PNG to strbookface so that later
                            // loads take the local path.
                            File imagefile = new File(strbookface);
                            if (!imagefile.exists() || !imagefile.isFile() ||
                                    imagefile.length() <= 0) {
                                Glide.with(this)
                                        .load(bookfaceurl)
                                        .apply(options)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .listener(new glideGetbookListener(strbookface))
                                        .into(ivFocus);
                            } else {
                                ivFocus.setImageURI(Uri.fromFile(imagefile));
                            }
                            focusLayout.addView(ivFocus);
                            // The caption has two lines separated by CRLF, and the second span
                            // starts after those two characters. Book "Ab" with grade "G1" and sem
                            // "S1" gives "Ab\r\nG1S1": the name spans 0–2 at 1.2x size in black,
                            // and 4–8 is 0.8x size in gray.
                            String strbt = bookname + "\r\n" + gradename + semname;
                            SpannableString spanText = new SpannableString(strbt);
                            spanText.setSpan(new RelativeSizeSpan(1.2f), 0, bookname.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, bookname.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spanText.setSpan(new RelativeSizeSpan(0.8f), bookname.length() + 2, strbt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spanText.setSpan(new ForegroundColorSpan(Color.GRAY), bookname.length() + 2, strbt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            TextView tvcapt = new TextView(m_act);
                            tvcapt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            tvcapt.setTextColor(Color.BLACK);
                            tvcapt.setLineSpacing(0.0f, 1.2f);
                            tvcapt.setText(spanText);
                            focusLayout.addView(tvcapt);
                            lineBook.addView(focusLayout);
                            TextView tvcolum1 = new TextView(m_act);
                            tvcolum1.setPadding(0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                    0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            tvcolum1.setGravity(Gravity.CENTER);
                            // Same slicing as before. A negative amount is clamped to 0 by
                            // Math.max, so it becomes 100 and is printed as 0.00.
                            if (paytotalfee >= 100) {
                                String strvalue = String.valueOf(paytotalfee);
                                strvalue = "￥" + strvalue.substring(0, strvalue.length() - 2) + "." + strvalue.substring(strvalue.length() - 2);
                                tvcolum1.setText(strvalue);
                            } else {
                                String strvalue = String.valueOf(Math.max(paytotalfee, 0) + 100);
                                strvalue = "￥0." + strvalue.substring(strvalue.length() - 2);
                                tvcolum1.setText(strvalue);
                            }
                            tvcolum1.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            tvcolum1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                            TableRow.LayoutParams tlp = new TableRow.LayoutParams(0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 7.0f);
                            tvcolum1.setLayoutParams(tlp);
                            lineBook.addView(tvcolum1);
                            TextView tvcolum2 = new TextView(m_act);
                            tvcolum2.setPadding(0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                    0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            tvcolum2.setGravity(Gravity.CENTER);
                            tvcolum2.setText(paytime);
                            tvcolum2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            tvcolum2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                            TableRow.LayoutParams t2lp = new TableRow.LayoutParams(0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 7.0f);
                            tvcolum2.setLayoutParams(t2lp);
                            lineBook.addView(tvcolum2);
                            final Button btBook = new Button(m_act);
                            btBook.setMinHeight(0);
                            btBook.setMinimumHeight(0);
                            btBook.setMinWidth(0);
                            btBook.setMinimumWidth(0);
                            btBook.setTextColor(Color.WHITE);
                            // paydue carries the order status. The success values make a disabled
                            // paid button and a clickable row, GOPAY marks a pending order, and
                            // any other value is shown as failed.
                            if (paydue.equals("TRADE_SUCCESS") ||//支付宝的成功状态码
                                    paydue.equals("TRADE_FINISHED") ||
                                    paydue.equals("SUCCESS")) {//微信的成功状态码
                                btBook.setText("已支付");
                                btBook.setBackgroundResource(R.drawable.shape_button_dis);
                                btBook.setEnabled(false);
                                // The listener is on the whole row because the button itself is
                                // disabled for paid orders.
                                lineBook.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // State 8 is passed to the dialog and comes back in
                                        // onResult, where it tells this dialog's answers apart.
                                        InforDialog subdlg = new InforDialog(m_act, "您选择了" + bookname + "（" + gradename + semname + "）", "确定要切换吗？", null, 8, new InfordlgListener());
                                        subdlg.Show();
                                    }

                                    class InfordlgListener implements InforDialog.OnInfodlgListener {
                                        @Override
                                        public void onResult(int result, int state, String code) {
                                            // Only a confirmation (result 1) of this dialog
                                            // switches books. It stores bookid through BookInfo,
                                            // finishes every activity and starts Advert with
                                            // hasadv set to 0.
                                            if (state == 8 && result == 1) {
                                                BookInfo.setBookID(m_act, bookid);
                                                MainApp.getInstance().finishAllActivity();
                                                Intent subform = new Intent(MainApp.getInstance(), Advert.class);
                                                subform.putExtra("hasadv", 0);
                                                startActivity(subform);
                                            }
                                        }
                                    }
                                });
                            } else if (paydue.equals("GOPAY")) {
                                Date dtmin;
                                // paytime must match yyyy-MM-dd HH:mm:ss. A ParseException lands
                                // in the outer catch, so the remaining orders are not shown.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                dtmin = simpleDateFormat.parse(paytime);
                                // A pending order is shown as expired when parsing gives null,
                                // when paytime plus 6000000 milliseconds is not later than now, or
                                // when userid is 2 or 3.
                                if (dtmin == null || (dtmin.getTime() + 6000000L) <= System.currentTimeMillis() || userid == 2 || userid == 3) {
                                    btBook.setText("已失效");
                                    btBook.setBackgroundResource(R.drawable.shape_button_fail);
                                    btBook.setEnabled(false);
                                } else {
                                    btBook.setText("去支付");
                                    // userid 1 gets the aliu button background, and every other
                                    // still-pending order gets wxu.
                                    if (userid == 1)//ali
                                        btBook.setBackgroundResource(R.drawable.shape_button_aliu);
                                    else//wx
                                        btBook.setBackgroundResource(R.drawable.shape_button_wxu);
                                    btBook.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Resuming posts only the order id. userid 0 sends
                                            // task 8, whose reply reuses the WeChat branch above,
                                            // and 1 sends task 11, handled by the Alipay branch.
                                            // Any other userid leaves the URL empty, so nothing is
                                            // sent.
                                            HashMap<String, String> post = new HashMap<String, String>();
                                            post.put("orderid", String.valueOf(payid));
                                            String URL_XLB_WEBAPI = "";
                                            int TaskID = 0;
                                            if (userid == 0) {
                                                TaskID = 8;
                                                URL_XLB_WEBAPI = "https://app.kidsbook.example/v2/WXpay/wxresumepay";
                                            } else if (userid == 1) {
                                                TaskID = 11;
                                                URL_XLB_WEBAPI = "https://app.kidsbook.example/v2/ALIpay/aliresumepay";
                                            }
                                            if (URL_XLB_WEBAPI.length() > 0) {
                                                HttpAsyncTask myTask = new HttpAsyncTask(URL_XLB_WEBAPI, TaskID, post, m_act);
                                                myTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                                            }
                                        }
                                    });
                                }
                            } else {
                                btBook.setText("支付失败");
                                btBook.setBackgroundResource(R.drawable.shape_button_fail);
                                btBook.setEnabled(false);
                            }
                            // Styling shared by every status is applied after the status branch
                            // has chosen the text and background.
                            btBook.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                            btBook.setGravity(Gravity.CENTER);
                            btBook.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            TableRow.LayoutParams blp = new TableRow.LayoutParams(0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f);
                            blp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            btBook.setLayoutParams(blp);
                            lineBook.addView(btBook);
                            m_tbOrderlist.addView(lineBook);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Closes the spinner opened by the order tab. It runs even when anylist is null or the
            // loop stopped on an exception.
            if(pop_WaitWindow != null){
                pop_WaitWindow.dismiss();//关闭
                pop_WaitWindow = null;
            }
        }else if( id == 10 || id == 11){
            /*实例化Handler*/
            aliHandler = new aliPayHandler();
            // Replies 10 and 11 give the trade number at index 0 and the order string at index 1.
            // A missing order string defaults to FAIL, and then nothing happens and no message is
            // shown.
            String tradeno=anylist.optString(0,"");
            final String orderInfo = anylist.optString(1, "FAIL");
            if(!orderInfo.equals("FAIL"))
            {
                MainApp.m_User.m_CurTradeNo=tradeno;
                // payV2 blocks until the Alipay flow returns, with true asking it to show its
                // loading view, so it runs on a new thread. The result map goes back to aliHandler
                // under SDK_PAY_FLAG.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(m_act);
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        aliHandler.sendMessage(msg);
                    }
                };

                // 必须异步调用
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The tag and the fragment_gobuy layout are handed to setNavPara before super.onCreateView
        // runs. The views found later through vroot come from that layout.
        setNavPara("GoBuy", R.layout.fragment_gobuy);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Asks for the detail of the current MainApp.m_Book.m_BookID as task 5. The reply fills
        // the views whose fields are looked up below.
        HashMap<String, String> post=new HashMap<>();
        post.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
        HttpAsyncTask myTask = new HttpAsyncTask("https://app.kidsbook.example/v2/bookdata/bookdetail",
                5, post,m_act);
        myTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
        super.onViewCreated(view, savedInstanceState);
        // doAPIResult branches 5 and 7 and onResume all rely on these fields.
        m_tbContentlist=vroot.findViewById(R.id.tbContentlist);
        m_llbuyPannel=vroot.findViewById(R.id.llbuyPannel);
        m_tvBookDetail=vroot.findViewById(R.id.tvBookDetail);
        m_tbOrderlist=vroot.findViewById(R.id.tbOrderList);
        // The order table starts hidden, matching the first tab shown at start.
        m_tbOrderlist.setVisibility(View.GONE);
        TabLayout tabLayout = vroot.findViewById(R.id.tbLayout);
        TabLayout.Tab tab1 = tabLayout.getTabAt(0);
        TabLayout.Tab tab2 = tabLayout.getTabAt(1);
        // These labels are also the keys compared in onTabSelected. Changing one without the other
        // sends every tab to the order branch.
        if(tab1 != null) tab1.setText("付费购买");
        if(tab2 != null) tab2.setText("历史订单");
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab with null text is treated as empty, so it takes the order branch.
                String strTabName = tab.getText()==null?"":tab.getText().toString();
                if(strTabName.equals("付费购买")){
                    m_tbContentlist.setVisibility(View.VISIBLE);
                    m_llbuyPannel.setVisibility(View.VISIBLE);
                    m_tvBookDetail.setVisibility(View.VISIBLE);
                    m_tbOrderlist.setVisibility(View.GONE);
                }else{
                    // A new focusable spinner is shown over the whole window on each selection of
                    // the order tab. Reply 7 or onDestroyView dismisses it.
                    pop_WaitWindow = new PopupWindow();
                    pop_WaitWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    pop_WaitWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    pop_WaitWindow.setFocusable(true);
                    View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
                    pop_WaitWindow.setContentView(contentView);
                    pop_WaitWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);//显示
                    HashMap<String, String> postdata = new HashMap<String, String>();
                    // The order request sends an empty post body.
                    HttpAsyncTask myTask = new HttpAsyncTask("https://app.kidsbook.example/v2/bookdata/getordersurl", 7, postdata, m_act);
                    myTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                    m_tbContentlist.setVisibility(View.GONE);
                    m_llbuyPannel.setVisibility(View.GONE);
                    m_tvBookDetail.setVisibility(View.GONE);
                    m_tbOrderlist.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if(tab1 != null) tab1.select();
        // The cover is read from m_Datapath/app/<m_bookPhoto>. decodeFile returns null when it
        // cannot decode the file, which leaves the image empty.
        if(MainApp.m_Book.m_bookPhoto.length() > 0) {
            String imgpath=MainApp.m_Datapath + "/app/"+MainApp.m_Book.m_bookPhoto;
            Bitmap origin = BitmapFactory.decodeFile(imgpath);
            ImageView faceview = vroot.findViewById(R.id.ivBookface);
            faceview.setImageBitmap(origin);
        }
        TextView tvBuybook=vroot.findViewById(R.id.tvBuybook);
        tvBuybook.setText(MainApp.m_Book.m_BookName);
        TextView tvBuybooksub=vroot.findViewById(R.id.tvBuybooksub);
        tvBuybooksub.setText(MainApp.m_Book.m_GradeSem);
        // Reset here so an onResume that runs before reply 5 shows an empty label.
        m_stroldprice="";
        m_tvOldprice=vroot.findViewById(R.id.tvOldprice);
        // The strike-through is on by default; the bought state in reply 5 and onResume turns it
        // off.
        m_tvOldprice.getPaint().setFlags(m_tvOldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        m_btWXBuy=vroot.findViewById(R.id.btWXBuy);
        m_btAliBuy=vroot.findViewById(R.id.btAliBuy);
        m_btCodePay=vroot.findViewById(R.id.btCodePay);
        m_btWXBuy.setText("微信支付");
        m_btWXBuy.setOnClickListener(new WXPayClick());
        m_btAliBuy.setText("支付宝支付");
        m_btAliBuy.setOnClickListener(new AliPayClick());
        m_btCodePay.setText("扫码支付");
        m_btCodePay.setOnClickListener(new CodePayClick());
    }

    /**
     * Refuses when the book is already bought. Otherwise it posts marketid D, the book id,
     * m_saleprice and the device id as task 6, and reply 6 starts the payment.
     */
    public class WXPayClick implements View.OnClickListener{
        private WXPayClick() {}

        @Override
        public void onClick(View view) {
            if(MainApp.m_Book.m_actived){//已经购买
                Toast.makeText(m_act, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
            }else {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("marketid", "D");
                post.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
                post.put("saleprice", String.valueOf(m_saleprice));
                post.put("deviceid", MainApp.m_DeviceID);
                HttpAsyncTask myTask = new HttpAsyncTask("https://app.kidsbook.example/v2/WXpay/wxreqpay", 6, post, m_act);
                myTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }
        }
    }
    /**
     * Same checks and post body as the WeChat button, sent as task 10 to the Alipay request
     * endpoint, and reply 10 starts the payment.
     */
    public class AliPayClick implements View.OnClickListener{
        private AliPayClick() {}

        @Override
        public void onClick(View view) {
            if(MainApp.m_Book.m_actived){//已经购买
                Toast.makeText(m_act, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
            }else {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("marketid", "D");
                post.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
                post.put("saleprice", String.valueOf(m_saleprice));
                post.put("deviceid", MainApp.m_DeviceID);
                HttpAsyncTask myTask = new HttpAsyncTask("https://app.kidsbook.example/v2/ALIpay/alireqpay", 10, post, m_act);
                myTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }
        }
    }
    /**
     * Opens Qcodepay with the sale price as a string extra. There is no bought check here, unlike
     * the other two buttons.
     */
    public class CodePayClick implements View.OnClickListener{
        private CodePayClick() {}

        @Override
        public void onClick(View view) {
            Intent subform = new Intent(m_act, Qcodepay.class);
            // 参数传递的语句
            subform.putExtra("saleprice", String.valueOf(m_saleprice));
            startActivity(subform);
        }
    }
    /**
     * Reapplies the bought state on every resume, so the label and buttons follow the current
     * m_actived value, for example after coming back from a payment screen. INVISIBLE keeps the
     * buttons' space in the layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(MainApp.m_Book.m_actived){//已经购买
            m_tvOldprice.setPaintFlags(m_tvOldprice.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            m_tvOldprice.setText("本书您已购买");
            m_btWXBuy.setVisibility(View.INVISIBLE);
            m_btAliBuy.setVisibility(View.INVISIBLE);
            m_btCodePay.setVisibility(View.INVISIBLE);
        }else {
            m_tvOldprice.getPaint().setFlags(m_tvOldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            m_tvOldprice.setText(m_stroldprice);
            m_btWXBuy.setVisibility(View.VISIBLE);
            m_btAliBuy.setVisibility(View.VISIBLE);
            m_btCodePay.setVisibility(View.VISIBLE);
        }
        // Text fitting is posted to each button's queue, so it runs after onResume returns instead
        // of inline.
        m_btWXBuy.post(new Runnable() {
            @Override
            public void run() {
                MathTools.fitTextsizeButton(m_btWXBuy,0);
            }
        });
        m_btAliBuy.post(new Runnable() {
            @Override
            public void run() {
                MathTools.fitTextsizeButton(m_btAliBuy,0);
            }
        });
        m_btCodePay.post(new Runnable() {
            @Override
            public void run() {
                MathTools.fitTextsizeButton(m_btCodePay,0);
            }
        });
    }
    /**
     * Static listener that keeps only the target path, so it holds no reference to the fragment.
     */
    public static class glideGetbookListener implements RequestListener<Drawable> {
        private final String m_fullname;
        private glideGetbookListener(String fullname){
            m_fullname=fullname;
        }
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide go on and show the error drawable set in the options.
            return false;//如果没有重写父类的方法，不能返回true，否则图片不显示。
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            // Draws the drawable into an ARGB_8888 bitmap of its intrinsic size. A path of three
            // characters or fewer is not written, and a write failure is only logged while the
            // image is still shown.
            int picw = resource.getIntrinsicWidth();//图片宽度
            int pich = resource.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(picw, pich, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            resource.setBounds(0, 0, picw, pich);
            resource.draw(canvas);
            if(m_fullname.length() > 3) {
                File iconfile = new File(m_fullname);
                try {
                    FileOutputStream out = new FileOutputStream(iconfile);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returning false lets Glide put the resource into the ImageView as usual; saving the
            // file is only a side effect.
            return false;//如果没有重写父类的方法，不能返回true，否则图片不显示。
        }
    }
    /**
     * Dismisses a spinner still open from the order tab, so it does not outlive the view it was
     * shown over.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(pop_WaitWindow != null){
            pop_WaitWindow.dismiss();//关闭
            pop_WaitWindow = null;
        }
    }
}
