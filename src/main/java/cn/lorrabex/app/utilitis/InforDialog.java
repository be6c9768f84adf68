/*
 * Builds a dialog from the dialog_infor layout with a title, a scrollable message and OK/Cancel
 * buttons. Either button goes through doResult, which closes the dialog and then hands 1 or 0,
 * plus the stored event and text, to the listener. The constructor only prepares the views;
 * nothing appears until Show is called.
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
import cn.lorrabex.app.application.MainApp;

/**
 * 提示/确认对话框。确定返回 1，取消返回 0，连同调用者给的事件号一起交给监听；
 * 没有监听时只显示信息和确定按钮。
 */
public class InforDialog {
    private final Dialog m_Dialog;
    private final View m_View;
    private final OnInfodlgListener m_listener;
    /**
     * The id chosen by the caller comes back unchanged, so one listener can tell several dialogs
     * apart.
     */
    private final int m_event;
    /**
     * Not displayed; it is only returned with the result.
     */
    private final String m_text;

    public interface OnInfodlgListener {
        void onResult(int result, int event, String text);
    }

    @SuppressLint("InflateParams")
    public InforDialog(Context context, String message, String title, String text, int event, OnInfodlgListener listener) {
        this.m_listener = listener;
        this.m_event = event;
        this.m_text = text;

        this.m_Dialog = new Dialog(context, R.style.DialogTools);
        this.m_View = LayoutInflater.from(context).inflate(R.layout.dialog_infor, null);

        TextView tvTitle = (TextView) this.m_View.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvInfo = (TextView) this.m_View.findViewById(R.id.tvInfo);
        tvInfo.setText(message);
        // 内容较长时可以滚动
        tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button btOK = (Button) this.m_View.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResult(1);
            }
        });
        Button btCancel = (Button) this.m_View.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResult(0);
            }
        });
        // With no listener, OK is the only button left, and it still closes the dialog.
        if (listener == null) {
            btCancel.setVisibility(View.GONE);
        }
    }

    private void doResult(int result) {
        // The dialog is closed before the listener runs.
        if (m_Dialog.isShowing()) {
            m_Dialog.dismiss();
        }
        if (m_listener != null) {
            m_listener.onResult(result, m_event, m_text);
        }
    }

    public void Show() {
        // Does nothing when the dialog has no window.
        if (this.m_Dialog != null && this.m_Dialog.getWindow() != null) {
            this.m_Dialog.getWindow().setContentView(m_View);
            // The width is 90% of MainApp.m_Screenwidth, truncated, so a 1080-pixel screen gives
            // 972; the height follows the content.
            this.m_Dialog.getWindow().setLayout((int) (MainApp.m_Screenwidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            this.m_Dialog.getWindow().setDimAmount(0.7f);
            this.m_Dialog.show();
        }
    }
}
