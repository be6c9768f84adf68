/*
 * Contact page fragment with three collapsible sections, each toggled by tapping its header.
 * Expanding a section sends an HttpAsyncTask with a request code. doAPIResult, called with that
 * code, fills the section and opens it. Collapsing only hides the section, so every expand fetches
 * again. The contact section shows a WeChat id and a QR code, generated locally from server
 * content and cached as a JPEG in the data folder. Tapping the QR can share a recommendation page
 * to WeChat. The service section shows a server-issued code and uses its view tag, 0 or 1, to
 * track whether it is revealed.
 */
package cn.lorrabex.app.login;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

public class ContactUs extends BaseFragment {
    private ImageView m_ivContactArrow;
    private ImageView m_ivWXCode;
    private TextView m_tvWXCode;
    private LinearLayout m_llWX;
    private ImageView m_ivServiceArrow;
    private TextView m_tvService;
    private TextView m_tvReport;
    private ImageView m_ivReportArrow;


    // Request codes: 98 = WeChat QR code, 109 = report text, 68 = service code
    @Override
    public void doAPIResult(int servertype, String eventmsg, JSONArray jsonarray, String sz_errMsg, byte[] databuffer) {
        if (servertype == 98){
            // For code 98, index 0 is the id text, 1 the cache file name and 2 the text encoded in
            // the QR. Missing entries become empty strings.
            String wxcode = jsonarray.optString(0,"");
            String filename = jsonarray.optString(1,"");
            String qrcodecontent = jsonarray.optString(2,"");
            m_tvWXCode.setText(wxcode);
            String filepath = MainApp.m_Datapath + "/" + filename;
            Bitmap bitmap = null;
            File qrfile = new File(filepath);
            // The file name comes from the response, so the resolved path is checked first. A name
            // such as ../x.jpg, or an empty name, fails the check, and the QR is then built in
            // memory only, without caching.
            if(!isInDataFolder(qrfile)){
                bitmap = MathTools.createQRCodewithLogo(qrcodecontent, 240, 240, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_logo), 0.2F);
            }else if(!qrfile.exists()){
                try {
                    if(qrfile.createNewFile()){
                        bitmap = MathTools.createQRCodewithLogo(qrcodecontent, 240, 240, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_logo), 0.2F);
                        if(bitmap != null){
                            try (FileOutputStream fos = new FileOutputStream(qrfile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                // A cached file from an earlier visit is decoded instead of being regenerated.
                bitmap = BitmapFactory.decodeFile(filepath);
            }
            BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bitmap);
            m_ivWXCode.setImageDrawable(bmpDraw);
            // The tap-to-share listener is attached unless MainApp.m_ifcheck is set and the book
            // is not activated.
            if(!MainApp.m_ifcheck || MainApp.m_Book.m_actived){
                m_ivWXCode.setOnClickListener(new ContactClick());
            }
            m_ivContactArrow.setImageResource(R.drawable.ic_arrow_up);
            m_llWX.setVisibility(View.VISIBLE);
        }else if(servertype == 109){
            if (jsonarray != null){
                String sreport = jsonarray.optString(0, "");
                // The report arrives as HTML, is rendered via Html.fromHtml, and scrolls through
                // the movement method set in onViewCreated.
                m_tvReport.setText(Html.fromHtml(sreport));
                m_tvReport.setVisibility(View.VISIBLE);
                m_ivReportArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        }else if(servertype == 68){
            int servicecode = jsonarray.optInt(0, -1);
            // Only a positive code reveals the section. A missing value becomes -1 and leaves the
            // tag at 0.
            if(servicecode > 0){
                m_tvService.setText(String.valueOf(servicecode));
                // Tag 1 marks the code as shown, so the next tap on llService hides it instead of
                // sending another request.
                m_tvService.setTag(1);
                m_ivServiceArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        }

    }

    /**
     * Resolves both the data folder and the file to canonical paths, so .. segments and symlinks
     * are followed. The file is accepted only if it lies strictly below the folder. With base
     * /data/app the prefix is /data/app/, so /data/app/qr.jpg passes while /data/app itself and
     * /data/other fail. Any IOException counts as outside.
     */
    private static boolean isInDataFolder(File file) {
        try {
            String base = new File(MainApp.m_Datapath + "/").getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/app2 from matching /data/app.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called before super.onCreateView, so the base class has the page name and layout id when
        // it builds the view.
        setNavPara("ContactUs", R.layout.fragment_contactus);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout llContactus = vroot.findViewById(R.id.llContactus);
        m_ivContactArrow = vroot.findViewById(R.id.ivContactArrow);
        m_llWX = vroot.findViewById(R.id.llWX);
        m_ivWXCode = vroot.findViewById(R.id.ivWXCode);
        m_tvWXCode = vroot.findViewById(R.id.tvWXCode);
        LinearLayout llService = vroot.findViewById(R.id.llService);
        m_ivServiceArrow = vroot.findViewById(R.id.ivServiceArrow);
        m_tvService = vroot.findViewById(R.id.tvService);
        LinearLayout llReport = vroot.findViewById(R.id.llReport);
        m_ivReportArrow = vroot.findViewById(R.id.ivReportArrow);
        m_tvReport = vroot.findViewById(R.id.tvReport);
        m_tvReport.setMovementMethod(ScrollingMovementMethod.getInstance());
        // All sections start collapsed, and tag 0 means the service code is hidden. doAPIResult
        // opens the sections and sets tag 1.
        m_tvReport.setVisibility(View.GONE);
        m_llWX.setVisibility(View.GONE);
        m_tvService.setTag(0);
        llContactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping an open section only closes it. Otherwise a fresh request with code 98
                // is sent, and the section opens in doAPIResult.
                if(m_llWX.getVisibility() == View.VISIBLE){
                    m_llWX.setVisibility(View.GONE);
                    m_ivContactArrow.setImageResource(R.drawable.ic_arrow_down);
                    return;
                }
                HashMap<String, String> hmPara = new HashMap<>();
                hmPara.put("servtype", "1");
                HttpAsyncTask atTask = new HttpAsyncTask("https://api.songapp.example/v2/Ufiles/getqcode", 98, hmPara,m_act);
                atTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }
        });

        llService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobileinfo;
                int iservCode;
                // Tag 0 means the code is hidden, so the request sends device details, the book id
                // and a random code between 100000 and 999999. doAPIResult displays the number in
                // the reply, not this random value.
                if((int)m_tvService.getTag() == 0){
                    mobileinfo =  MathTools.getMobileInfo();
                    iservCode = MathTools.getNum(100000, 999999);
                    HashMap<String, String> hmPara = new HashMap<>();
                    hmPara.put("marketid", "D");
                    hmPara.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
                    hmPara.put("versdk", String.valueOf(Build.VERSION.SDK_INT));
                    hmPara.put("mobileinfo", mobileinfo);
                    hmPara.put("deviceid", MainApp.m_DeviceID);
                    hmPara.put("servcode", String.valueOf(iservCode));
                    hmPara.put("innerversion", "10000100");
                    HttpAsyncTask atTask = new HttpAsyncTask("https://api.songapp.example/v2/Serve/servicecode", 68, hmPara,m_act);
                    atTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                }else{
                    // Hiding masks the code with asterisks and resets the tag, so the next tap
                    // requests a new code.
                    m_tvService.setText("******");
                    m_tvService.setTag(0);
                    m_ivServiceArrow.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        });

        llReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the contact section, using request code 109 and the report file
                // name from string resources.
                if(m_tvReport.getVisibility() == View.VISIBLE){
                    m_tvReport.setVisibility(View.GONE);
                    m_ivReportArrow.setImageResource(R.drawable.ic_arrow_down);
                    return;
                }
                HashMap<String, String> hmPara = new HashMap<>();
                hmPara.put("filename", getString(R.string.report_file));
                HttpAsyncTask atTask = new HttpAsyncTask("https://api.songapp.example/v2/Ufiles/gethtml", 109, hmPara,m_act);
                atTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }
        });
    }

    /**
     * Shares a webpage card to WeChat. It registers the app id, builds the message with a 96x96
     * thumbnail of the launcher icon, and sends it through the WeChat SDK.
     */
    public class ContactClick implements View.OnClickListener{

        private ContactClick(){}

        @Override
        public void onClick(View v) {
            IWXAPI wechatapi = WXAPIFactory.createWXAPI(m_act, MainApp.m_wxAppID, true);
            wechatapi.registerApp(MainApp.m_wxAppID);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://mp.weixin.qq.com/s/utLkMIWWdb3TKfhkWJOo_Q";
            WXMediaMessage wechatmsg = new WXMediaMessage(webpage);
            wechatmsg.title = "App推荐";
            wechatmsg.description = "推荐使用" + getString(R.string.app_name);
            Resources res = getResources();
            Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher_playstore);
            Bitmap thumb = Bitmap.createScaledBitmap(icon, 96, 96, true);
            byte[] sdata = MathTools.bmpToByteArray(thumb, true);
            wechatmsg.thumbData = sdata;
            // A fresh value of "Share" plus eight random characters is stored on the shared user
            // object before sending, replacing any earlier value.
            MainApp.m_User.m_WXstate = "Share" + MathTools.getNumSmallLetter(8);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = MathTools.buildTransaction("webpage");
            // WXSceneSession sends the card to a chat rather than to Moments.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = wechatmsg;
            wechatapi.sendReq(req);
        }
    }

}
