/*
 * Shows a new-version prompt with scrolling release text and two buttons, and reports the user's
 * choice to a SplashActivity.Dialoglisten. The constructor inflates the layout and wires the
 * buttons but shows nothing. Show installs the view as the window content and displays the dialog.
 * Either button goes through doResult, which closes the dialog and then calls refreshOwnerAct with
 * true for update or false otherwise.
 */
package cn.lorrabex.app.utilitis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.SplashActivity;
import cn.lorrabex.app.application.MainApp;

/**
 * 新版本提示。立即更新回调 refreshOwnerAct(true)，否则 false；
 * updateType 2 为强制更新，拒绝按钮显示为“退出”。
 */
public class UpdateDialog {
    private final Dialog m_Dialog;
    private final View m_View;
    private final SplashActivity.Dialoglisten m_listener;

    @SuppressLint("InflateParams")
    public UpdateDialog(Context context, String content, int updateType, SplashActivity.Dialoglisten listener) {
        this.m_listener = listener;
        this.m_Dialog = new Dialog(context, R.style.DialogTools);
        // The view is inflated without a parent and is only attached to the dialog's window in
        // Show.
        this.m_View = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);

        TextView tvContent = (TextView) this.m_View.findViewById(R.id.tvContent);
        tvContent.setText(content);
        // The movement method lets long release notes scroll inside the TextView.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button btUpdate = (Button) this.m_View.findViewById(R.id.btUpdate);
        btUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResult(true);
            }
        });
        Button btCancel = (Button) this.m_View.findViewById(R.id.btCancel);
        // For type 2 only the label changes. The button still reports false, and what happens on
        // false is left to the listener.
        btCancel.setText(updateType == 2 ? "退出" : "以后再说");
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResult(false);
            }
        });
    }

    private void doResult(boolean bUpdate) {
        // The dialog is dismissed only if it is showing, so the listener is still called even when
        // the dialog is already gone.
        if (m_Dialog.isShowing()) {
            m_Dialog.dismiss();
        }
        if (m_listener != null) {
            m_listener.refreshOwnerAct(bUpdate);
        }
    }

    public void Show() {
        // With no window, Show does nothing and the dialog never appears.
        if (this.m_Dialog != null && this.m_Dialog.getWindow() != null) {
            this.m_Dialog.getWindow().setContentView(m_View);
            // The width is 90% of MainApp.m_Screenwidth, so 720 gives 648 px. The height wraps the
            // content.
            this.m_Dialog.getWindow().setLayout((int) (MainApp.m_Screenwidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            // 必须选择更新或不更新
            this.m_Dialog.setCancelable(false);
            // The area behind the dialog is dimmed to 0.7.
            this.m_Dialog.getWindow().setDimAmount(0.7f);
            this.m_Dialog.show();
        }
    }
}
