/*
 * Shows product and account details and offers links to the license, policy and kids texts, book
 * selection, and sharing a download link through the WeChat SDK. Each text is fetched by an
 * HttpAsyncTask tagged with an operation number (102, 101 or 108). doAPIResult then matches the
 * same number to pick the dialog that shows the returned text. A single llClick instance handles
 * every clickable view and dispatches on view id. The two policy text views and the arrow are kept
 * as fields because that handler toggles them long after onViewCreated has returned.
 */
package cn.lorrabex.app.columns.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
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
import cn.lorrabex.app.utilitis.KidsDialog;
import cn.lorrabex.app.utilitis.LicenseDialog;
import cn.lorrabex.app.utilitis.MathTools;
import cn.lorrabex.app.utilitis.PolicyDialog;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONArray;

public class productInfo extends BaseFragment {
    /**
     * These fields are set in onViewCreated and read by llClick when the policy row is expanded or
     * collapsed.
     */
    private TextView m_tvPolicy_1, m_tvPolicy_2;
    private ImageView m_ivPolicyArrow;


    /**
     * Only the first array element is shown, defaulting to an empty string. Null data opens no
     * dialog, and any other operation number is ignored.
     */
    @Override
    public void doAPIResult(int opno, String msg, JSONArray data, String ExtPara, byte[] bindata) {
        if (opno == 102) {
            if (data != null) {
                String str = data.optString(0, "");
                new LicenseDialog(m_act, str).Show();
            }
        } else if (opno == 101) {
            if (data != null) {
                String str = data.optString(0, "");
                new PolicyDialog(m_act, str).Show();
            }
        }else if (opno == 108) {
            if (data != null) {
                String str = data.optString(0, "");
                new KidsDialog(m_act, str).Show();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        setNavPara("ProductInfo", R.layout.fragment_productinfo);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout llPolicy, llLicense, llProduct, llRecommend;
        TextView tvVersion;
        llPolicy = (LinearLayout) vroot.findViewById(R.id.llPolicy);
        llLicense = (LinearLayout) vroot.findViewById(R.id.llLicense);
        llProduct = (LinearLayout) vroot.findViewById(R.id.llProduct);
        llRecommend = (LinearLayout) vroot.findViewById(R.id.llRecommend);
        tvVersion = (TextView) vroot.findViewById(R.id.tvVersion);

        m_tvPolicy_1 = (TextView) vroot.findViewById(R.id.tvPolicy_1);
        m_tvPolicy_2 = (TextView) vroot.findViewById(R.id.tvPolicy_2);
        m_ivPolicyArrow = (ImageView) vroot.findViewById(R.id.ivPolicyArrow);

        tvVersion.setText("版本：1.0.1(10000100)");

        String strBook, strTmp;
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
        // setImageBitmap(null) then leaves the cover image empty.
        Bitmap bm = BitmapFactory.decodeFile(MainApp.m_Datapath + "/app/" + MainApp.m_Book.m_bookPhoto);
        ((ImageView) vroot.findViewById(R.id.ivBook)).setImageBitmap(bm);

        strBook = "当前课本：" + MainApp.m_Book.m_BookName + " " + MainApp.m_Book.m_GradeSem;
        ((TextView) vroot.findViewById(R.id.tvBook)).setText(strBook);
        // The ID label joins the user ID and the book ID, so user 42 with book 7 reads "D42-B7"
        // after the prefix.
        strTmp = "用户ID：D"+MainApp.m_User.m_UserID+ "-B" + MainApp.m_Book.m_BookID;
        ((TextView) vroot.findViewById(R.id.tvUser)).setText(strTmp);

        // One listener serves every clickable view here; llClick tells them apart by view id.
        llClick mll = new llClick();
        llPolicy.setOnClickListener(mll);
        llLicense.setOnClickListener(mll);

        m_tvPolicy_1.setOnClickListener(mll);
        m_tvPolicy_2.setOnClickListener(mll);
        // setFlags replaces all paint flags with underline alone, which clears anti-aliasing, so
        // the next line turns it back on.
        m_tvPolicy_1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        m_tvPolicy_1.getPaint().setAntiAlias(true);//抗锯齿
        m_tvPolicy_2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        m_tvPolicy_2.getPaint().setAntiAlias(true);//抗锯齿

        ImageView ivProduct = (ImageView) vroot.findViewById(R.id.ivProduct);
        // For book 137 the product icon is hidden and the row gets no listener. INVISIBLE keeps
        // the icon's space in the layout, unlike GONE.
        if (MainApp.m_Book.m_BookID == 137) {
            ivProduct.setVisibility(View.INVISIBLE);
        } else {
            ivProduct.setVisibility(View.VISIBLE);
            llProduct.setOnClickListener(mll);
        }

        // The recommend row stays clickable unless m_ifcheck is set and the book is not activated;
        // in that case it is removed from the layout.
        if (!MainApp.m_ifcheck || MainApp.m_Book.m_actived) {
            llRecommend.setOnClickListener(mll);
        }else{
            llRecommend.setVisibility(View.GONE);
        }
    }

    /**
     * The class is an inner, non-static class so it can reach m_act and the policy view fields of
     * the enclosing fragment.
     */
    public class llClick implements View.OnClickListener{

        private llClick() {}

        public void onClick(View v) {
            m_act.PlayClick();
            switch(v.getId()){
                case R.id.llPolicy:
                    // The two policy links collapse when shown and expand otherwise, and the arrow
                    // image is swapped to match.
                    if (m_tvPolicy_1.getVisibility() == View.VISIBLE && m_tvPolicy_1.getVisibility() == View.VISIBLE){
                        m_tvPolicy_1.setVisibility(View.GONE);
                        m_tvPolicy_2.setVisibility(View.GONE);
                        m_ivPolicyArrow.setImageResource(R.drawable.ic_arrow_down);
                    }else {
                        m_ivPolicyArrow.setImageResource(R.drawable.ic_arrow_up);
                        m_tvPolicy_1.setVisibility(View.VISIBLE);
                        m_tvPolicy_2.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.llLicense:
                    // params is declared in this case but also reassigned in the policy cases
                    // below, since all cases share the switch's scope.
                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("filename",getString(R.string.license_file) );
                    // Operation number 102 routes the result to the LicenseDialog branch of
                    // doAPIResult.
                    new HttpAsyncTask("https://app.server.example/v2/Ufiles/gethtml",102,params,m_act)
                            .executeOnExecutor(FULL_TASK_EXECUTOR);
                    break;
                case R.id.llProduct:
                    // The book check is repeated here even though the listener is not attached to
                    // this row for book 137.
                    if (MainApp.m_Book.m_BookID != 137) {
                        m_act.m_navController.navigate(R.id.id_selectBook);
                    }
                    break;
                case R.id.llRecommend:
                    Bitmap bmp,thumbBmp;

                    // The app ID is registered with the SDK before the share request is sent.
                    IWXAPI api = WXAPIFactory.createWXAPI(m_act, MainApp.m_wxAppID, true);
                    api.registerApp(MainApp.m_wxAppID);
                    final WXWebpageObject wxWeb = new WXWebpageObject();
                    wxWeb.webpageUrl = "https://mp.weixin.qq.com/s/utLkMIWWdb3TKfhkWJOo_Q";

                    WXMediaMessage webMsg = new WXMediaMessage(wxWeb);
                    webMsg.title = getString(R.string.app_name)+"App下载链接";
                    webMsg.description = webMsg.title;
                    bmp= BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
                    // The launcher icon is scaled to a 96 by 96 thumbnail before being turned into
                    // bytes for the message.
                    thumbBmp=Bitmap.createScaledBitmap(bmp,96,96,true);
                    webMsg.thumbData= MathTools.bmpToByteArray(thumbBmp, true);

                    // A state string starting with "Share" is stored on the shared user object
                    // before the request goes out.
                    MainApp.m_User.m_WXstate = "Share" + MathTools.getNumSmallLetter(8);
                    final SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = MathTools.buildTransaction("webpage");
                    // WXSceneSession targets a chat conversation rather than the timeline.
                    req.scene=SendMessageToWX.Req.WXSceneSession;
                    req.message=webMsg;
                    api.sendReq(req);

                    break;
                case R.id.tvPolicy_1:
                    params = new HashMap<String,String>();
                    params.put("filename",getString(R.string.policy_file) );
                    // Operation number 101 routes the result to the PolicyDialog branch.
                    new HttpAsyncTask("https://app.server.example/v2/Ufiles/gethtml",101,params,m_act)
                            .executeOnExecutor(FULL_TASK_EXECUTOR);
                    break;

                case R.id.tvPolicy_2:
                    params = new HashMap<String,String>();
                    params.put("filename",getString(R.string.kids_file) );
                    // Operation number 108 routes the result to the KidsDialog branch.
                    new HttpAsyncTask("https://app.server.example/v2/Ufiles/gethtml",108,params,m_act)
                            .executeOnExecutor(FULL_TASK_EXECUTOR);
                    break;
            }
        }
    }
}
