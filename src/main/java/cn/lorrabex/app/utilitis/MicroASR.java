/*
 * Sends a WAV file to the speech service's short-audio REST endpoint and maps the reply to the
 * recognized text or one of two marker strings. recognize loads the whole file and takes the
 * sample rate from its header. It then posts the bytes through HttpCommonTask.request, with the
 * key and the rate in the headers. The AsyncTask wrapper calls it with its four parameters and
 * passes the string to the listener on the UI thread.
 */
package cn.lorrabex.app.utilitis;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 微软语音识别（Speech REST 短音频）：参数 (key, region, wav文件, 语言如"zh-CN")。
 * 返回识别出的文字；没听出内容返回"MS_NOMATCH"，服务出错或网络失败返回"MS_CANCEL"。
 */
public class MicroASR extends AsyncTask<String, Integer, String> {
    private final OnPostExecuteListener m_listener;

    public interface OnPostExecuteListener {
        void onPostProgress(Integer... values);
        void onPostResult(String result);
    }

    public MicroASR(OnPostExecuteListener listener) {
        m_listener = listener;
    }

    /** 同步识别（后台线程调用）。 */
    static String recognize(String key, String region, String wavFile, String language) {
        byte[] wav;
        try {
            File f = new File(wavFile);
            // The whole file is held in one array sized by its length.
            wav = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            int off = 0, n;
            while (off < wav.length && (n = fis.read(wav, off, wav.length - off)) > 0) off += n;
            fis.close();
        } catch (IOException e) {
            // A missing or unreadable file is reported the same way as a service failure.
            return "MS_CANCEL";
        }
        // 采样率取自WAV头（第24字节起，小端）
        int rate = wav.length > 28 ? (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16 : 16000;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Ocp-Apim-Subscription-Key", key);
        // The header bytes 80 3E 00 give 0x3E80 = 16000; files of 28 bytes or fewer fall back to
        // 16000.
        headers.put("Content-Type", "audio/wav; codecs=audio/pcm; samplerate=" + rate);
        headers.put("Accept", "application/json");
        HttpCommonTask.HttpRetData ret = HttpCommonTask.request("https://" + region
                + ".stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1?format=simple&language=" + language, headers, wav);
        // Only a 200 reply is parsed; any other code, or a network failure, gives MS_CANCEL.
        if (ret == null || ret.code != 200) return "MS_CANCEL";
        try {
            JSONObject obj = new JSONObject(ret.content);
            String status = obj.optString("RecognitionStatus", "");
            if (status.equals("Success")) {
                String text = obj.optString("DisplayText", "");
                // A Success status with blank DisplayText counts as no match.
                return text.trim().length() > 0 ? text : "MS_NOMATCH";
            }
            if (status.equals("NoMatch") || status.equals("InitialSilenceTimeout") || status.equals("BabbleTimeout")) return "MS_NOMATCH";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on JSON that does not parse or on any other status.
        return "MS_CANCEL";
    }

    @Override
    protected String doInBackground(String... paras) {
        // Expects four parameters, in the order key, region, file path, language.
        return recognize(paras[0], paras[1], paras[2], paras[3]);
    }

    @Override
    protected void onPostExecute(String result) {
        if (m_listener != null) m_listener.onPostResult(result);
    }
}
