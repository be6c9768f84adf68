/*
 * Chains speech recognition, translation and speech synthesis for one recorded clip on a worker of
 * BaseFragment.FULL_TASK_EXECUTOR. Translate runs the three blocking calls in order, each using
 * the same key and region. Each result is posted to the listener through a main-looper Handler.
 * The fields are set once in the constructor and only read by the worker.
 */
package cn.lorrabex.app.utilitis;

import android.os.Handler;
import android.os.Looper;

/**
 * 语音翻译：识别录音（微软语音识别），翻译文字（微软翻译，用同一组多服务key），
 * 再把译文合成为wav。tranMode 1：英语语音→中文，0：汉语语音→英文。
 * 三个回调都在主线程：识别或翻译失败 onFail；译文 onTextComplete；合成完成 onAudioComplete(输出文件)。
 */
public class MicroVoiceTranslate {
    private final String m_key;
    private final String m_region;
    private final int m_tranMode;
    private final String m_inWav;
    private final String m_outWav;
    private final OnTranslateListener m_listener;
    /**
     * The handler is bound to the main looper, so listener callbacks reach the UI thread whichever
     * thread built this object.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public interface OnTranslateListener {
        void onFail();
        void onTextComplete(String text);
        void onAudioComplete(String file);
    }

    public MicroVoiceTranslate(String key, String region, int tranMode, String inWav, String outWav, OnTranslateListener listener) {
        m_key = key;
        m_region = region;
        m_tranMode = tranMode;
        m_inWav = inWav;
        m_outWav = outWav;
        m_listener = listener;
    }

    public void Translate() {
        BaseFragment.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Mode 1 recognizes English (en-US); any other mode recognizes Chinese (zh-CN).
                String heard = MicroASR.recognize(m_key, m_region, m_inWav, m_tranMode == 1 ? "en-US" : "zh-CN");
                // MS_NOMATCH and MS_CANCEL are the recognizer's failure strings and skip
                // translation. m_tranMode is passed as the translate direction, so 1 means English
                // to Chinese and 0 means Chinese to English.
                final String text = heard.equals("MS_NOMATCH") || heard.equals("MS_CANCEL") ? null
                        : MicroTextTranslate.translate(m_key, m_region, m_tranMode, heard);
                // Covers a recognition failure, a translation failure and blank text. Only onFail
                // follows, with no text or audio callback.
                if (text == null || text.trim().length() == 0) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_listener.onFail();
                        }
                    });
                    return;
                }
                // The text is posted before synthesis starts, so the screen can show it while the
                // audio is still being made.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_listener.onTextComplete(text);
                    }
                });
                // The voice is picked from the translated text, and the format from m_outWav's
                // extension. If synthesis fails, nothing more is posted after onTextComplete.
                if (MicroTTS.synthesize(m_key, m_region, m_outWav, text)) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_listener.onAudioComplete(m_outWav);
                        }
                    });
                }
            }
        });
    }
}
