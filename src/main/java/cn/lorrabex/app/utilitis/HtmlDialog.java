package cn.lorrabex.app.utilitis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;

/**
 * 显示一段 HTML 文本（用户协议、隐私政策、儿童隐私保护指引）的对话框。
 */
public class HtmlDialog {
    private final Dialog m_Dialog;
    private final View m_View;

    @SuppressLint("InflateParams")
    public HtmlDialog(Context context, String html, String title) {
        this.m_Dialog = new Dialog(context, R.style.DialogTools);
        this.m_View = LayoutInflater.from(context).inflate(R.layout.dialog_html, null);

        TextView tvTitle = (TextView) this.m_View.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvHtml = (TextView) this.m_View.findViewById(R.id.tvHtml);
        tvHtml.setText(Html.fromHtml(html == null ? "" : html));
        tvHtml.setMovementMethod(LinkMovementMethod.getInstance());

        Button btClose = (Button) this.m_View.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }
            }
        });
    }

    public void Show() {
        if (this.m_Dialog != null && this.m_Dialog.getWindow() != null) {
            this.m_Dialog.getWindow().setContentView(m_View);
            // 高度取屏幕的 80%，正文在其中滚动
            int height = MainApp.m_Screenheight > 0 ? (int) (MainApp.m_Screenheight * 0.8) : WindowManager.LayoutParams.WRAP_CONTENT;
            this.m_Dialog.getWindow().setLayout((int) (MainApp.m_Screenwidth * 0.9), height);
            this.m_Dialog.getWindow().setDimAmount(0.7f);
            this.m_Dialog.show();
        }
    }
}
