/*
 * Handles WeChat sign-in with the WeChat Open SDK, and the same activity plays two roles. Opened
 * by the app, onCreate finds no SDK message in its intent, registers the app id, sends an
 * authorization request tagged with MainApp.m_User.m_WXstate and finishes. Opened again with the
 * reply, handleIntent routes it to onResp. onResp checks the echoed state and acts on the word it
 * contains: FakeLogin marks the user logged in, and ReLogin posts the returned code to the backend
 * with result code 96 for MainActivity.
 */
package cn.lorrabex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * 微信登录：由LoginDialog启动时发出授权请求；微信返回时在onResp中处理结果
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI m_wxapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_wxapi = WXAPIFactory.createWXAPI(this, MainApp.m_wxAppID, false);
        // 微信返回的结果
        if (m_wxapi.handleIntent(getIntent(), this)) {
            // True means the intent carried an SDK message and was dispatched to onReq or onResp,
            // which finish the activity.
            return;
        }
        // LoginDialog启动：请求微信授权登录
        m_wxapi.registerApp(MainApp.m_wxAppID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is kept in MainApp.m_User so onResp, in a later launch, can compare the echoed
        // value against it.
        req.state = MainApp.m_User.m_WXstate;
        // When WeChat is not installed, sendReq is never tried. Either failure shows the same
        // toast.
        if (!m_wxapi.isWXAppInstalled() || !m_wxapi.sendReq(req)) {
            Toast.makeText(getApplicationContext(), "未能调用微信，请确认已安装微信。", Toast.LENGTH_LONG).show();
        }
        // The activity closes right after sending; the reply arrives as a new launch.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The reply intent replaces the stored one, so later getIntent calls see it.
        setIntent(intent);
        m_wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of other types are ignored, but the activity still finishes below.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            String state = MainApp.m_User.m_WXstate;
            // 只接受本次登录发出的state
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && state != null && state.equals(authResp.state)) {
                // The state is matched by substring with FakeLogin tested first, so a state
                // containing both words takes that branch.
                if (state.contains("FakeLogin")) {
                    MainApp.m_User.setFakeLogin(this, true);
                    Toast.makeText(getApplicationContext(), "授权登录成功。", Toast.LENGTH_LONG).show();
                } else if (state.contains("ReLogin")) {
                    // 结果以96返回MainActivity，显示SelectUserDialog
                    MainActivity mainActivity = (MainActivity) MainApp.activities.get("cn.lorrabex.app.MainActivity");
                    // If MainActivity is not registered in MainApp.activities, the code is dropped
                    // without any message.
                    if (mainActivity != null) {
                        HashMap<String, String> pairs = new HashMap<>();
                        pairs.put("code", authResp.code);
                        // The one-time code is posted as the pair "code". Result code 96 tells
                        // MainActivity which request answered.
                        new HttpAsyncTask("https://app.host.example/v2/WXpay/findpay", 96, pairs, mainActivity).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                    }
                }
            } else {
                // This is reached on any error code, a missing saved state, or a state that
                // differs from the one sent.
                Toast.makeText(getApplicationContext(), "微信未能正常授权！", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
