/*
 * Turns text into a speech audio file through a cloud text-to-speech REST endpoint. synthesize
 * builds an SSML document, posts it with HttpCommonTask.request and writes the reply bytes to the
 * output file. It blocks, so it runs on a worker thread, either from doInBackground here or from
 * MicroVoiceTranslate. The AsyncTask wrapper checks its four string parameters and hands either
 * the output path or an error string to the listener after the task ends.
 */
package cn.lorrabex.app.utilitis;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 微软语音合成（Speech REST TTS）：参数 (key, region, 输出文件, 文本)，把文本合成到输出文件。
 * .wav 文件要 RIFF/PCM，其余（.mp3）要 MP3。成功返回输出文件路径，否则返回错误文字。
 */
public class MicroTTS extends AsyncTask<String, Integer, String> {
    private final OnPostExecuteListener m_listener;

    public interface OnPostExecuteListener {
        void onPostProgress(Integer... values);
        void onPostResult(String result);
    }

    public MicroTTS(OnPostExecuteListener listener) {
        m_listener = listener;
    }

    /** 同步合成（后台线程调用），成功返回true。 */
    static boolean synthesize(String key, String region, String outFile, String text) {
        // The language follows MathTools.isHasChinese: mixed text such as "hello 你好" gets zh-CN
        // and the Chinese voice.
        boolean zh = MathTools.isHasChinese(text);
        String lang = zh ? "zh-CN" : "en-US";
        String voice = zh ? "zh-CN-XiaoxiaoNeural" : "en-US-JennyNeural";
        // The & is replaced first so the entities added for < and > are not escaped again: "a<b"
        // becomes "a&lt;b", not "a&amp;lt;b".
        String esc = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String ssml = "<speak version='1.0' xml:lang='" + lang + "'><voice xml:lang='" + lang + "' name='" + voice + "'>"
                + esc + "</voice></speak>";

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Ocp-Apim-Subscription-Key", key);
        headers.put("Content-Type", "application/ssml+xml");
        // The format is chosen from the extension: "x.wav" gets 16 kHz RIFF PCM, and any other
        // name gets 16 kHz MP3.
        headers.put("X-Microsoft-OutputFormat", outFile.endsWith(".wav") ? "riff-16khz-16bit-mono-pcm" : "audio-16khz-32kbitrate-mono-mp3");
        headers.put("User-Agent", "lorrabex");
        HttpCommonTask.HttpRetData ret = HttpCommonTask.request("https://" + region + ".tts.speech.microsoft.com/cognitiveservices/v1",
                headers, ssml.getBytes(StandardCharsets.UTF_8));
        // A null reply, a non-200 status or an empty body returns false before the file is opened,
        // so nothing is written to outFile.
        if (ret == null || ret.code != 200 || ret.databuffer.length == 0) return false;
        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(ret.databuffer);
            fos.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    protected String doInBackground(String... paras) {
        // The parameters are key, region, output path and text. Missing or blank text returns "no
        // text" without any request.
        if (paras.length < 4 || paras[3] == null || paras[3].trim().length() == 0) return "no text";
        // On success the result is the output path itself, so a listener can tell success by
        // comparing it with the path it passed.
        return synthesize(paras[0], paras[1], paras[2], paras[3]) ? paras[2] : "TTS error";
    }

    @Override
    protected void onPostExecute(String result) {
        if (m_listener != null) m_listener.onPostResult(result);
    }
}
