/*
 * Shows a WeChat QR-code login dialog. The constructor inflates the layout and starts a
 * diff-device OAuth request right away, so the SDK can deliver the QR image before Show() is
 * called. WXCodeListener draws the returned QR with a logo and shows a toast once it is scanned.
 * When auth finishes, it dismisses the dialog and passes the error code and auth code to
 * OnCodedlgListener. Every dismissal, whether by the close button or by finished auth, runs the
 * same teardown of the OAuth object.
 */
package cn.lorrabex.app.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.MathTools;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class CodeDialog {
    private final Dialog m_Dialog;
    private final View m_View;
    public Context m_context;
    private final ProgressBar m_pbCode;
    private final TextView m_tvTitle;
    private final ImageView m_ivQRCode;
    private String m_WXCode;
    private final OnCodedlgListener m_listener;
    private final IDiffDevOAuth m_oauth;

    @SuppressLint("InflateParams")
    public CodeDialog(Context context, String noncestr, String timestamp, String signature, OnCodedlgListener listener) {
        m_context = context;
        m_listener = listener;
        // This static call affects every WebView in the process. The WebView in this dialog's
        // layout is only hidden.
        WebView.enableSlowWholeDocumentDraw();
        m_Dialog = new Dialog(context, R.style.DialogTools);
        LayoutInflater inflater = LayoutInflater.from(context);
        m_View = inflater.inflate(R.layout.dialog_code,null);
        m_pbCode = m_View.findViewById(R.id.pbCode);
        m_tvTitle = m_View.findViewById(R.id.tvTitle);
        m_ivQRCode = m_View.findViewById(R.id.ivQRCode);
        WebView wbCode = m_View.findViewById(R.id.wvCode);
        wbCode.setVisibility(View.INVISIBLE);
        m_WXCode = "";
        m_oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        // Auth starts here rather than in Show(), with scope snsapi_userinfo and the caller's
        // nonce, timestamp and signature. Results arrive through WXCodeListener.
        m_oauth.auth(MainApp.m_wxAppID, "snsapi_userinfo", noncestr, timestamp, signature,new WXCodeListener());
        Button btClose = m_View.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Dialog.dismiss();
            }
        });
        m_pbCode.setVisibility(View.VISIBLE);
        m_tvTitle.setText("正在生成二维码...");
        // Listeners are removed first so that no callback reaches a dismissed dialog. Then the
        // request is stopped and the OAuth object detached.
        m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_oauth.removeAllListeners();
                m_oauth.stopAuth();
                m_oauth.detach();
            }
        });
    }

    public void Show(){
        if(m_Dialog != null && m_Dialog.getWindow() != null){
            m_Dialog.getWindow().setContentView(m_View);
            // Width is 90% of the stored screen width, so 1080 px gives (int)(1080 * 0.9) = 972
            // px. Height wraps the content.
            m_Dialog.getWindow().setLayout((int)(MainApp.m_Screenwidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Because the dialog is not cancelable, the back key does not close it. Only the close
            // button or a finished auth dismisses it.
            m_Dialog.setCancelable(false);
            m_Dialog.getWindow().setDimAmount(0.7f);
            m_Dialog.show();
        }
    }

    public class WXCodeListener implements OAuthListener{
        private WXCodeListener(){}

        @Override
        public void onAuthFinish(OAuthErrCode errCode, String authCode) {
            m_WXCode = authCode;
            // Dismissing first runs the teardown in the dismiss listener, and then the result goes
            // to the caller. A dismissal by the close button never reaches onResult.
            m_Dialog.dismiss();
            if (m_listener != null){
                m_listener.onResult(errCode, m_WXCode);
            }
        }

        @Override
        public void onAuthGotQrcode(String s, byte[] bytes) {
            // A null image leaves the progress bar and the title text unchanged.
            if (bytes != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap logo = MathTools.getBitmapFromVectorDrawable(m_context, R.drawable.ic_wechatg, 400, 400, true);
                Bitmap bmpWithLogo = MathTools.addQRCodeLogo(bmp,logo, 0.2f);
                // The decoded QR and the logo are recycled after addQRCodeLogo returns. The view
                // shows only its result.
                bmp.recycle();
                logo.recycle();
                m_ivQRCode.setImageBitmap(bmpWithLogo);
                m_pbCode.setVisibility(View.GONE);
                m_tvTitle.setText("扫码完成前请勿退出此页面");
            }
        }

        @Override
        public void onQrcodeScanned() {
            Toast.makeText(m_context, "请同意微信授权。", Toast.LENGTH_SHORT).show();
        }

    }


    public interface OnCodedlgListener {
        void onResult(OAuthErrCode code, String wxcode);
    }


}
