/*
 * Uploads a recorded audio file for scoring and passes one result to an OnAudioListener. The
 * constructor builds the request with the unit id and format, keeps the task's nonce, attaches the
 * file and starts the task; HttpAsyncTask then calls onFinish or onCancel on this object. onFinish
 * reads a JSON array laid out as code, message, action, nonce and a score array, and maps each
 * failure to its own negative code, while success reports code 0 with the grade text.
 */
package cn.lorrabex.app.utilitis;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioScore implements HttpAsyncTask.OnListenerEvent{
    private final OnAudioListener m_Listener;
    /**
     * Nonce of this object's request, compared in onFinish with the one echoed in the reply.
     */
    private final String m_httprandStr;
    public AudioScore(String head, String tail, String file, int unitid, String wordYN, OnAudioListener Listener) {
        m_Listener = Listener;
        String urladdr = "https://app.service.example/v2/Ufiles/audioscore";
        HashMap<String,String> para = new HashMap<>();
        para.put("unitid", String.valueOf(unitid));
        para.put("format", wordYN);
        // The value 21 passed here is also the only Action value onFinish handles.
        HttpAsyncTask audioTask = new HttpAsyncTask(urladdr, 21, para, this);
        // Captured before execution so every reply can be checked against it.
        m_httprandStr = audioTask.getNonce();
        audioTask.setFilePara("AudioScore", tail, head, file);
        audioTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
    }

    @Override
    public void onBegin(final String tag){
    }

    @Override
    public void onUpdate(final String tag, final int current, final int total) {
    }

    /**
     * A cancelled transfer is reported as code 101 with an empty score.
     */
    @Override
    public void onCancel(String tag) {
        if (m_Listener != null) {
            m_Listener.onFinish(101, "", 0, "101：网络连接中断。");
        }
    }

    @Override
    public void onFinish(HttpAsyncTask thisTask, HttpAsyncTask.HttpRetData retdata) {
        // An empty reply yields -1, text that is not a JSON array yields -2, and a nonzero code
        // yields -3.
        if (TextUtils.isEmpty(retdata.content)){
            if (m_Listener != null) {
                m_Listener.onFinish(-1, "", 0, "-1：打分出现错误。");
            }
            return;
        }

        JSONArray paraAry;
        try {
            paraAry = new JSONArray(retdata.content);
        } catch (JSONException e) {
            if (m_Listener != null) {
                m_Listener.onFinish(-2, "", 0, "-2：打分出现错误。");
            }
            return;
        }
        // A missing first element defaults to -1, so it is reported as failure -3.
        int code = paraAry.optInt(0, -1);
        String msg = paraAry.optString(1, "");
        if(code != 0){
            if (m_Listener != null) {
                m_Listener.onFinish(-3, "", 0, "-3：打分出现错误。");
            }
            return;
        }
        int Action = paraAry.optInt(2, 0);
        String httprandStr = paraAry.optString(3, "");
        if (retdata.err_msg.equals("")) {
            retdata.err_msg = msg;
        }

        // Any Action other than 21 returns without calling the listener.
        switch(Action) {
            case 21:  //打分结果，需与本次请求的nonce一致
                // A reply whose nonce differs from this request's is dropped without telling the
                // listener.
                if (!httprandStr.equals(m_httprandStr)){
                    return;
                }
                JSONArray scoreary = paraAry.optJSONArray(4);
                if (scoreary == null) {
                    if (m_Listener != null) {
                        m_Listener.onFinish(-4, "", 0, "-4：打分出现错误。");
                    }
                    return;
                }

                // A missing grade defaults to "-1.0" and is reported as failure -5; for example a
                // score array of "85", "good", 1 calls onFinish(0, "85", 1, "good").
                String grade = scoreary.optString(0, "-1.0");
                String comment = scoreary.optString(1, "加油哦～");
                int share = scoreary.optInt(2, 0);
                if (grade.equals("-1.0")) {
                    if (m_Listener != null) {
                        m_Listener.onFinish(-5, "", 0, "-5：打分失败，请重试。");
                    }
                    return;
                }
                if (m_Listener != null) {
                    m_Listener.onFinish(0, grade, share, comment);
                }
                break;
        }
    }

    /**
     * nErrcode is 0 on success, and errstr then carries the server's comment rather than an error.
     */
    public interface OnAudioListener{
        void onFinish(int nErrcode, String strScore, int share, String errstr);
    }
}
