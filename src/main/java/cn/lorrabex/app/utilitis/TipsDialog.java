/*
 * Builds a non-cancelable consent dialog that greets the user with the app name, shows the given
 * info text and offers tappable links to the user agreement, privacy policy and children's privacy
 * guide. Each link is a TextPartClickable span whose type picks the file name requested from the
 * server. The HTML in the reply opens in the matching LicenseDialog, PolicyDialog or KidsDialog.
 * Agreeing sets the result to 1 and dismisses. Rejecting dismisses with the result left at 0 and
 * then exits the app. Every dismissal reports the result to the caller's listener, and Show must
 * be called to attach the view and display the dialog.
 */
package cn.lorrabex.app.utilitis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class TipsDialog {
    private final Context m_context;
    private final Dialog m_Dialog;
    private final View m_View;

    public interface OnTipsdlgListener {
        void onResult(int result);
    }

    private final OnTipsdlgListener m_listener;
    /**
     * Stays 0 unless the agree button sets it to 1. It is read in the dismiss listener.
     */
    private int m_result;

    @SuppressLint("InflateParams")
    public TipsDialog(Context context, String info, OnTipsdlgListener listener) {
        this.m_context = context;
        this.m_listener = listener;
        this.m_result = 0;                // 初始化结果为0

        // 创建一个dialog
        this.m_Dialog = new Dialog(context, R.style.DialogTools);
        // 读取对话框布局
        this.m_View = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);

        // 初始化界面
        TextView lb_hello = (TextView) this.m_View.findViewById(R.id.tvWelcome);
        // Builds the greeting from the app name string resource.
        lb_hello.setText("欢迎使用" + context.getString(R.string.app_name) + "。");


        // 协议链接
        TextView lb_policy = (TextView) this.m_View.findViewById(R.id.tvPolicy);
        lb_policy.getPaint().setAntiAlias(true);
        // Span indices are end-exclusive. 8 to 12 cover the four characters of the user agreement
        // phrase and 13 to 17 the four of the privacy policy phrase. Changing this text means
        // recounting them.
        SpannableString sspnb = new SpannableString("您可以阅读完整版用户协议和隐私政策。");
        // 设置加粗
        sspnb.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sspnb.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置点击
        sspnb.setSpan(new TextPartClickable(1), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sspnb.setSpan(new TextPartClickable(2), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lb_policy.setText(sspnb);
        // LinkMovementMethod is what routes taps to the ClickableSpans, and the transparent
        // highlight hides the tap colour.
        lb_policy.setMovementMethod(LinkMovementMethod.getInstance());
        lb_policy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        // 儿童保护链接
        TextView lb_kids = (TextView) this.m_View.findViewById(R.id.tvKids);
        lb_kids.getPaint().setAntiAlias(true);
        // 14 to 22 covers the eight characters of the guide's title and stops before the closing
        // full stop.
        sspnb = new SpannableString("更多儿童信息保护的内容，详见儿童隐私保护指引。");
        // 设置加粗
        sspnb.setSpan(new StyleSpan(Typeface.BOLD), 14, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置点击
        sspnb.setSpan(new TextPartClickable(3), 14, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lb_kids.setText(sspnb);
        lb_kids.setMovementMethod(LinkMovementMethod.getInstance());
        lb_kids.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        // 同意点击
        Button bt_YES = (Button) this.m_View.findViewById(R.id.btAgree);
        bt_YES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismissing, because the dismiss listener reads it.
                m_result = 1;                   // 结果为1
                if (m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }
            }
        });

        // 不同意点击
        Button bt_NO = (Button) this.m_View.findViewById(R.id.btReject);
        bt_NO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is left at 0 here, so the listener is told the user did not agree.
                if (m_Dialog.isShowing()) {
                    m_Dialog.dismiss();     // 不同意的话就退出
                }
                MainApp.exitApp();
            }
        });

        // 设置信息
        TextView lb_info = (TextView) this.m_View.findViewById(R.id.tvInfo);
        lb_info.setText(info);

        // 设置dismisslistener
        this.m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (m_listener != null) {
                    m_listener.onResult(m_result);
                }
            }
        });
    }

    /**
     * 为政策配置文字点击
     */
    public class TextPartClickable extends ClickableSpan {

        /**
         * 1 selects the user agreement, 2 the privacy policy and 3 the children's guide. Any other
         * value does nothing on tap.
         */
        private final int f_type;

        public TextPartClickable(int type) {
            this.f_type = type;
        }

        @Override
        public void onClick(@Nullable View widget) {
            // Each branch sends the matching file name string resource as the "filename"
            // parameter, along with an action code. This branch uses 102, and the reply must echo
            // that code for a dialog to open.
            if (f_type == 1) { // 用户服务协议
                HashMap<String, String> paras = new HashMap<String, String>();
                paras.put("filename", m_context.getString(R.string.license_file));
                HttpAsyncTask htmlTask = new HttpAsyncTask("https://app.songs-server.example/v2/Ufiles/gethtml", 102, paras, new HttpAsyncTask.OnListenerEvent() {
                    private void doAPIResult(int action, JSONArray data) {
                        // Only an echoed 102 opens the dialog. A missing action is read as 0 and
                        // ignored, and a missing first data item gives empty HTML that is still
                        // shown.
                        if (action == 102) {    // 获取HTML内容
                            if (data != null) {
                                String html = data.optString(0, "");
                                LicenseDialog dialog = new LicenseDialog(m_context, html);
                                dialog.Show();
                            }
                        }
                    }

                    @Override
                    public void onBegin(String taskname) {

                    }

                    @Override
                    public void onFinish(HttpAsyncTask task, HttpAsyncTask.HttpRetData result) {
                        // The reply is a JSON array: item 0 is the return code (0 is success, -1
                        // if absent), item 1 a message, item 2 the action code and item 4 a data
                        // array whose first item is the HTML.
                        if (TextUtils.isEmpty(result.content)) {
                            Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray json;
                        try {
                            json = new JSONArray(result.content);
                        } catch (JSONException e) {
                            Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int retCode = json.optInt(0, -1);
                        String retMsg = json.optString(1, "");
                        if (retCode != 0) {
                            // A non-zero code shows the server's message, which may be empty, and
                            // opens no dialog.
                            Toast.makeText(m_context, retMsg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int action = json.optInt(2, 0);
                        // Fills the task's error message with the server's message when it is
                        // empty. Nothing below reads it.
                        if (result.err_msg.equals("")) {
                            result.err_msg = retMsg;
                        }
                        JSONArray data = json.optJSONArray(4);
                        doAPIResult(action, data);
                    }

                    @Override
                    public void onCancel(String taskname) {

                    }

                    @Override
                    public void onUpdate(String taskname, int progress, int maxprog) {

                    }
                });
                htmlTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            } else if (f_type == 2) {  // 隐私协议
                HashMap<String, String> paras = new HashMap<String, String>();
                paras.put("filename", m_context.getString(R.string.policy_file));
                // Follows the user agreement flow, but with action code 101 and PolicyDialog.
                HttpAsyncTask htmlTask = new HttpAsyncTask("https://app.songs-server.example/v2/Ufiles/gethtml", 101, paras, new HttpAsyncTask.OnListenerEvent() {
                    private void doAPIResult(int action, JSONArray data) {
                        if (action == 101) {    // 获取HTML内容
                            if (data != null) {
                                String html = data.optString(0, "");
                                PolicyDialog dialog = new PolicyDialog(m_context, html);
                                dialog.Show();
                            }
                        }
                    }

                    @Override
                    public void onBegin(String taskname) {

                    }

                    @Override
                    public void onFinish(HttpAsyncTask task, HttpAsyncTask.HttpRetData result) {
                        if (TextUtils.isEmpty(result.content)) {
                            Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray json;
                        try {
                            json = new JSONArray(result.content);
                        } catch (JSONException e) {
                            Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int retCode = json.optInt(0, -1);
                        String retMsg = json.optString(1, "");
                        if (retCode != 0) {
                            Toast.makeText(m_context, retMsg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int action = json.optInt(2, 0);
                        if (result.err_msg.equals("")) {
                            result.err_msg = retMsg;
                        }
                        JSONArray data = json.optJSONArray(4);
                        doAPIResult(action, data);
                    }

                    @Override
                    public void onCancel(String taskname) {

                    }

                    @Override
                    public void onUpdate(String taskname, int progress, int maxprog) {

                    }
                });
                htmlTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            } else if (f_type == 3) {  // 儿童信息保护指引
                HashMap<String, String> paras = new HashMap<String, String>();
                paras.put("filename", m_context.getString(R.string.kids_file));
                // Follows the user agreement flow, but with action code 108 and KidsDialog.
                HttpAsyncTask htmlTask = new HttpAsyncTask("https://app.songs-server.example/v2/Ufiles/gethtml", 108, paras, new HttpAsyncTask.OnListenerEvent() {
                    private void doAPIResult(int action, JSONArray data) {
                        if (action == 108) {    // 获取HTML内容
                            if (data != null) {
                                String html = data.optString(0, "");
                                KidsDialog dialog = new KidsDialog(m_context, html);
                                dialog.Show();
                            }
                        }
                    }

                    @Override
                    public void onBegin(String taskname) {

                    }

                    @Override
                    public void onFinish(HttpAsyncTask task, HttpAsyncTask.HttpRetData result) {
                        if (TextUtils.isEmpty(result.content)) {
                            Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray json;
                        try {
                            json = new JSONArray(result.content);
                        } catch (JSONException e) {
                            Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int retCode = json.optInt(0, -1);
                        String retMsg = json.optString(1, "");
                        if (retCode != 0) {
                            Toast.makeText(m_context, retMsg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int action = json.optInt(2, 0);
                        if (result.err_msg.equals("")) {
                            result.err_msg = retMsg;
                        }
                        JSONArray data = json.optJSONArray(4);
                        doAPIResult(action, data);
                    }

                    @Override
                    public void onCancel(String taskname) {

                    }

                    @Override
                    public void onUpdate(String taskname, int progress, int maxprog) {

                    }
                });
                htmlTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }
        }

        // 重写这个方法相当于对文字进行CSS设置，比如改变文字的颜色，背景，添加下划线等
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Keeps the default link styling from the superclass, then forces the link colour
            // resource and an underline on all three spans.
            super.updateDrawState(ds);
            ds.setColor(m_context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }


    /**
     * Does nothing when the dialog has no window. The view is attached here, not in the
     * constructor, so the constructor only prepares it.
     */
    public void Show() {
        if (this.m_Dialog != null && this.m_Dialog.getWindow() != null) {
            this.m_Dialog.getWindow().setContentView(m_View);
            // Width is 90% of MainApp's screen width, truncated. For example, 1080 gives 972
            // pixels, and the height wraps the content.
            this.m_Dialog.getWindow().setLayout((int) (MainApp.m_Screenwidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            // Back presses and outside taps can't close the dialog, so one of the two buttons must
            // be used.
            this.m_Dialog.setCancelable(false);
            this.m_Dialog.getWindow().setDimAmount(0.7f);
            this.m_Dialog.show();
        }
    }

}
