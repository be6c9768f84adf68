/*
 * Translates text between English and Simplified Chinese through a cloud translator REST endpoint,
 * in two ways that share the same URL, header and body builders. The constructor starts an
 * HttpCommonTask on BaseFragment.FULL_TASK_EXECUTOR at once, and the listener receives the raw
 * JSON reply. translate posts synchronously and pulls out the first translation's text, so it must
 * run off the main thread.
 */
package cn.lorrabex.app.utilitis;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 微软文本翻译（Translator v3 translate），构造即发出请求。direction 1：英→中，0：中→英。
 * 回复原文 [{"translations":[{"text":…}]}] 交给监听者。
 */
public class MicroTextTranslate {
    private static final String TRANSLATE_URL = "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0";

    public MicroTextTranslate(String key, String region, int direction, String text, HttpCommonTask.OnListenerEvent listener) {
        new HttpCommonTask(translateUrl(direction), 4, headers(key, region), body(text), listener)
                .executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
    }

    private static String translateUrl(int direction) {
        // Only 1 means English to Chinese. Any other value, such as 0 or 2, sends
        // from=zh-Hans&to=en.
        return TRANSLATE_URL + (direction == 1 ? "&from=en&to=zh-Hans" : "&from=zh-Hans&to=en");
    }

    private static HashMap<String, String> headers(String key, String region) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("Ocp-Apim-Subscription-Key", key);
        map.put("Ocp-Apim-Subscription-Region", region);
        return map;
    }

    /**
     * Builds a one-element array [{"Text": text}]. If the put fails, the empty array "[]" is sent
     * instead.
     */
    private static String body(String text) {
        JSONArray para = new JSONArray();
        try {
            para.put(new JSONObject().put("Text", text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return para.toString();
    }

    /** 同步翻译（后台线程调用），失败返回null。 */
    static String translate(String key, String region, int direction, String text) {
        HttpCommonTask.HttpRetData ret = HttpCommonTask.request(translateUrl(direction), headers(key, region),
                body(text).getBytes(StandardCharsets.UTF_8));
        // Any failed request or non-200 status gives null. Callers get no error detail.
        if (ret == null || ret.code != 200) return null;
        try {
            // The expected reply is [{"translations":[{"text":"你好",…}]}], which returns "你好". A
            // missing first element or translations array gives null.
            JSONObject obj = new JSONArray(ret.content).optJSONObject(0);
            JSONArray translations = obj == null ? null : obj.optJSONArray("translations");
            if (translations == null || translations.length() == 0) return null;
            // A translation item without "text" yields "" rather than null, so callers must also
            // check for blank text.
            return translations.optJSONObject(0).optString("text", "");
        } catch (JSONException e) {
            return null;
        }
    }
}
