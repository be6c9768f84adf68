/*
 * Builds and shows a modal login dialog where the user picks one of two login routes from a radio
 * group and starts it, or cancels. The constructor inflates the layout and wires the policy links
 * and the login and cancel buttons. When finduser is true, it also wires a code-login link that
 * appears only while the first route is checked. Show() must be called afterwards to attach the
 * view and display it. Before any login starts, a state string is written to MainApp.m_User, and
 * the inner span class turns parts of the policy text into links that fetch a document from the
 * server and open it in its own dialog.
 */
package cn.lorrabex.app.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.R;
import cn.lorrabex.app.aliapi.Alifind;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.KidsDialog;
import cn.lorrabex.app.utilitis.LicenseDialog;
import cn.lorrabex.app.utilitis.MathTools;
import cn.lorrabex.app.utilitis.PolicyDialog;
import cn.lorrabex.app.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginDialog {
    /**
     * Created with the DialogTools style; since Show() makes it non-cancelable, only the button
     * handlers below close it.
     */
    private final Dialog m_Dialog;
    /**
     * Inflated once in the constructor and only attached to the window in Show(); every listener
     * below looks up its views in this tree.
     */
    private final View m_View;
    /**
     * Public and also read by the inner span class for strings, toasts, colors and the dialogs it
     * opens.
     */
    public Context m_context;
    /**
     * Code-login link; it starts invisible and is shown only while finduser is true and the first
     * radio button is checked.
     */
    private final TextView m_tvCodeLogin;
    /**
     * Holds the login-route choice; each login handler reads the checked id at click time rather
     * than caching it.
     */
    private final RadioGroup m_rgLogintype;

    /**
     * info is shown as-is in tvInfo. finduser picks re-login mode (ReLogin state prefix,
     * code-login link available, no notice on cancel) or guest mode (FakeLogin prefix, guest
     * notice on cancel). The view is inflated without a parent and only placed into the dialog
     * window later, hence the suppressed warning.
     */
    @SuppressLint("InflateParams")
    public LoginDialog(Context context, String info, boolean finduser) {
        m_context = context;
        m_Dialog = new Dialog(context, R.style.DialogTools);
        m_View = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
        m_rgLogintype = m_View.findViewById(R.id.rgLogintype);
        TextView tvWelcome = m_View.findViewById(R.id.tvWelcome);
        tvWelcome.setText("欢迎使用" + context.getString(R.string.app_name) + "。");
        TextView tvPolicy = m_View.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);
        // Span offsets are end-exclusive character indexes into this exact string: 8–12 covers the
        // four-character user agreement title, and 13–17 the four-character privacy policy title,
        // skipping the joining character at 12. Editing the text means recounting them.
        SpannableString sspolicy = new SpannableString("您可以阅读完整版用户协议和隐私政策。");
        sspolicy.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sspolicy.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each title gets a bold style and a clickable span over the same range; type 1 opens the
        // license and type 2 the policy.
        sspolicy.setSpan(new TextPartClickable(1), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sspolicy.setSpan(new TextPartClickable(2), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(sspolicy);
        // The movement method is what routes taps to ClickableSpan.onClick; without it the links
        // render but do nothing.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the movement method from painting a background over the
        // tapped link.
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        TextView tvKids = m_View.findViewById(R.id.tvKids);
        tvKids.getPaint().setAntiAlias(true);
        SpannableString sskids = new SpannableString("更多儿童信息保护的内容，详见儿童隐私保护指引。");
        // 14–22 spans the eight-character children's privacy guide title, leaving the full stop at
        // index 22 outside the link.
        sskids.setSpan(new StyleSpan(Typeface.BOLD), 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sskids.setSpan(new TextPartClickable(3), 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvKids.setText(sskids);
        tvKids.setMovementMethod(LinkMovementMethod.getInstance());
        tvKids.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        Button btLogin = m_View.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prefix records which mode started the login. The suffix comes from
                // MathTools.getNumSmallLetter(8), so each press writes a new value before either
                // activity is started.
                if (finduser) {
                    MainApp.m_User.m_WXstate = "ReLogin" + MathTools.getNumSmallLetter(8);
                } else {
                    MainApp.m_User.m_WXstate = "FakeLogin" + MathTools.getNumSmallLetter(8);
                }
                // getCheckedRadioButtonId returns -1 when nothing is checked, which matches
                // neither route and falls to the prompt below.
                if (m_rgLogintype.getCheckedRadioButtonId() == R.id.rbWX) {
                    Intent wx = new Intent(context, WXEntryActivity.class);
                    context.startActivity(wx);
                } else if (m_rgLogintype.getCheckedRadioButtonId() == R.id.rbALI) {
                    Intent ali = new Intent(context, Alifind.class);
                    context.startActivity(ali);
                } else {
                    Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_LONG).show();
                    // Returning keeps the dialog open so the user can choose a route and press
                    // again; the state string has already been overwritten by then.
                    return;
                }
                // Reached only after one of the two activities was started.
                if (m_Dialog.isShowing())
                    m_Dialog.dismiss();
            }
        });

        Button btCancel = m_View.findViewById(R.id.btCancel);
        btCancel.setText("取消");
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_Dialog.isShowing())
                    m_Dialog.dismiss();
                // Cancel always closes the dialog. Only guest mode adds a notice that the user
                // continues as a guest and can log in again from the system menu.
                if (!finduser) {
                    Toast.makeText(
                            context,
                            "您将以游客身份访问。要重新登录，请在系统菜单中点击“重新登录”。",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView tvInfo = m_View.findViewById(R.id.tvInfo);
        tvInfo.setText(info);
        m_tvCodeLogin = m_View.findViewById(R.id.tvCodeLogin);
        // Hidden at start because no route is checked yet; the radio listener below toggles it.
        m_tvCodeLogin.setVisibility(View.INVISIBLE);
        // The handler is attached only in re-login mode; in guest mode the link stays invisible
        // and has no handler.
        if (finduser) {
            m_tvCodeLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This branch exists only when finduser is true, so the prefix here is always
                    // ReLogin.
                    MainApp.m_User.m_WXstate = "ReLogin" + MathTools.getNumSmallLetter(8);
                    if (m_rgLogintype.getCheckedRadioButtonId() == R.id.rbWX) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        // Request id 95 with empty parameters. The context itself is passed as the
                        // task listener, so this dialog must be built with a MainActivity or the
                        // cast throws ClassCastException.
                        HttpAsyncTask loginTask = new HttpAsyncTask(
                                "https://app.songservice.example/v2/WXpay/qrcode",
                                95,
                                hashMap,
                                (MainActivity) context);
                        loginTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                    } else if (m_rgLogintype.getCheckedRadioButtonId() == R.id.rbALI) {
                        // The second route opens a CodeDialog with all four extra arguments null
                        // instead of calling the server here.
                        CodeDialog codeDialog = new CodeDialog(context, null, null, null, null);
                        codeDialog.Show();
                    } else {
                        Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (m_Dialog.isShowing())
                        m_Dialog.dismiss();
                }
            });
        }
        // In guest mode this listener changes nothing. INVISIBLE rather than GONE keeps the link's
        // space reserved, so the dialog height does not jump when the choice changes.
        m_rgLogintype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (finduser) {
                    if (id == R.id.rbWX) {
                        m_tvCodeLogin.setVisibility(View.VISIBLE);
                    } else {
                        m_tvCodeLogin.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    public void Show() {
        // getWindow() can return null, in which case Show() does nothing and the dialog stays
        // hidden.
        if (m_Dialog != null && m_Dialog.getWindow() != null) {
            m_Dialog.getWindow().setContentView(m_View);
            // Width is 90% of the stored screen width, e.g. 1080 becomes 972 pixels after
            // truncation; height wraps the content.
            m_Dialog.getWindow().setLayout((int) (MainApp.m_Screenwidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back presses and outside touches are ignored, so only the button handlers can close
            // the dialog.
            m_Dialog.setCancelable(false);
            m_Dialog.getWindow().setDimAmount(0.7f);
            m_Dialog.show();
        }
    }

    // Clickable link part: 1 = user license, 2 = privacy policy, 3 = children's privacy guide
    public class TextPartClickable extends ClickableSpan {
        /**
         * Chooses the document to fetch; any value other than 1, 2 or 3 makes onClick do nothing.
         */
        private final int f_type;

        public TextPartClickable(int type) {
            f_type = type;
        }

        @Override
        public void onClick(@Nullable View view) {
            // All three branches post the same request to the same endpoint, a filename taken from
            // a string resource. They differ only in request id (102, 101, 108), resource, and the
            // dialog class that shows the result.
            if (f_type == 1) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("filename", m_context.getString(R.string.license_file));
                HttpAsyncTask ainfoTask = new HttpAsyncTask("https://app.songservice.example/v2/Ufiles/gethtml",
                        102,
                        hashMap,
                        new HttpAsyncTask.OnListenerEvent() {
                            @Override
                            public void onBegin(String msg) {

                            }

                            @Override
                            public void onFinish(HttpAsyncTask aTask, HttpAsyncTask.HttpRetData aRetData) {
                                // Empty content stops here with a toast instead of failing in the
                                // JSON parser.
                                if (TextUtils.isEmpty(aRetData.content)) {
                                    Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                JSONArray json;
                                try {
                                    json = new JSONArray(aRetData.content);
                                } catch (JSONException e) {
                                    Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                    return;
                                }
                                // The response is a JSON array. Element 0 is the error code, where
                                // a missing value defaults to -1 and counts as failure. Element 1
                                // is the message shown on failure, element 2 echoes the request
                                // id, and element 4 is the payload array.
                                int error_code = json.optInt(0, -1);
                                String error_msg = json.optString(1, "");
                                if (error_code != 0) {
                                    Toast.makeText(m_context, error_msg, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int api_index = json.optInt(2, 0);
                                // The server message is copied into err_msg only when it is empty,
                                // so an existing message is kept.
                                if (aRetData.err_msg.equals("")) {
                                    aRetData.err_msg = error_msg;
                                }
                                // optJSONArray yields null when element 4 is missing or is not an
                                // array; doAPIResult handles that case.
                                doAPIResult(api_index, json.optJSONArray(4));
                            }

                            private void doAPIResult(int aIndex, JSONArray array) {
                                // Acts only when the echoed id is 102. For example, a response of
                                // [0,"ok",102,x,["<p>text</p>"]] opens a LicenseDialog with
                                // "<p>text</p>". Any other id or a null payload shows nothing and
                                // gives no toast.
                                if (aIndex == 102) {
                                    if (array != null) {
                                        String info = array.optString(0, "");
                                        LicenseDialog licenseDialog = new LicenseDialog(m_context, info);
                                        licenseDialog.Show();
                                    }
                                }
                            }

                            @Override
                            public void onCancel(String msg) {

                            }

                            @Override
                            public void onUpdate(String msg, int progress, int length) {

                            }
                        });
                // Only starts the request; the dialog opens later from onFinish.
                ainfoTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            } else if (f_type == 2) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("filename", m_context.getString(R.string.policy_file));
                HttpAsyncTask ainfoTask = new HttpAsyncTask("https://app.songservice.example/v2/Ufiles/gethtml",
                        101,
                        hashMap,
                        new HttpAsyncTask.OnListenerEvent() {
                            @Override
                            public void onBegin(String msg) {

                            }

                            @Override
                            public void onFinish(HttpAsyncTask aTask, HttpAsyncTask.HttpRetData aRetData) {
                                if (TextUtils.isEmpty(aRetData.content)) {
                                    Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                JSONArray json;
                                try {
                                    json = new JSONArray(aRetData.content);
                                } catch (JSONException e) {
                                    Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                    return;
                                }
                                int error_code = json.optInt(0, -1);
                                String error_msg = json.optString(1, "");
                                if (error_code != 0) {
                                    Toast.makeText(m_context, error_msg, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int api_index = json.optInt(2, 0);

                                if (aRetData.err_msg.equals("")) {
                                    aRetData.err_msg = error_msg;
                                }

                                doAPIResult(api_index, json.optJSONArray(4));
                            }

                            private void doAPIResult(int aIndex, JSONArray array) {
                                // Opens the policy only for echoed id 101 with a non-null payload;
                                // element 0 of the payload defaults to an empty string.
                                if (aIndex == 101) {
                                    if (array != null) {
                                        String info = array.optString(0, "");
                                        PolicyDialog policyDialog = new PolicyDialog(m_context, info);
                                        policyDialog.Show();
                                    }
                                }
                            }

                            @Override
                            public void onCancel(String msg) {

                            }

                            @Override
                            public void onUpdate(String msg, int progress, int length) {

                            }
                        });
                // Only starts the request; the dialog opens later from onFinish.
                ainfoTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            } else if (f_type == 3) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("filename", m_context.getString(R.string.kids_file));
                HttpAsyncTask ainfoTask = new HttpAsyncTask("https://app.songservice.example/v2/Ufiles/gethtml",
                        108,
                        hashMap,
                        new HttpAsyncTask.OnListenerEvent() {
                            @Override
                            public void onBegin(String msg) {

                            }

                            @Override
                            public void onFinish(HttpAsyncTask aTask, HttpAsyncTask.HttpRetData aRetData) {
                                if (TextUtils.isEmpty(aRetData.content)) {
                                    Toast.makeText(m_context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                JSONArray json;
                                try {
                                    json = new JSONArray(aRetData.content);
                                } catch (JSONException e) {
                                    Toast.makeText(m_context, "解析数据错误。", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                    return;
                                }
                                int error_code = json.optInt(0, -1);
                                String error_msg = json.optString(1, "");
                                if (error_code != 0) {
                                    Toast.makeText(m_context, error_msg, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                int api_index = json.optInt(2, 0);

                                if (aRetData.err_msg.equals("")) {
                                    aRetData.err_msg = error_msg;
                                }

                                doAPIResult(api_index, json.optJSONArray(4));
                            }

                            private void doAPIResult(int aIndex, JSONArray array) {
                                // Opens the guide only for echoed id 108 with a non-null payload.
                                if (aIndex == 108) {
                                    if (array != null) {
                                        String info = array.optString(0, "");
                                        KidsDialog kidsDialog = new KidsDialog(m_context, info);
                                        kidsDialog.Show();
                                    }
                                }
                            }

                            @Override
                            public void onCancel(String msg) {

                            }

                            @Override
                            public void onUpdate(String msg, int progress, int length) {

                            }
                        });
                // Only starts the request; the dialog opens later from onFinish.
                ainfoTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The base call applies the default link style first; the two lines after it override
            // the color with colorLink and force the underline on.
            super.updateDrawState(ds);
            ds.setColor(m_context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }
}
