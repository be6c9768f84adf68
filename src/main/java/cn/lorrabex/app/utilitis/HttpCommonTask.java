/*
 * Runs one HTTP exchange on a background thread and reports it to a listener. The static request
 * does the work synchronously: it sets the caller's headers, uses POST when a body is given and
 * GET otherwise, gzips the body when the headers declare it, and reads the whole reply into bytes
 * and UTF-8 text. The task wraps it: onPreExecute announces the URL, doInBackground builds the
 * body only for kind 4, and onPostExecute hands the result over on the UI thread.
 */
package cn.lorrabex.app.utilitis;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 通用HTTP请求（第三方REST接口，如微软翻译）：调用方给出全部请求头和JSON请求体，
 * 回复原样交给监听者，不做应用后台的封包/签名。kind 4 为带请求体的POST。
 * 请求头声明 Content-Encoding: gzip 时，请求体按声明压缩后发送。
 */
public class HttpCommonTask extends AsyncTask<String, Integer, HttpCommonTask.HttpRetData> {
    /**
     * Parsed in onPreExecute and again in request; a malformed URL skips onBegin, and request then
     * returns null.
     */
    private final String m_url;
    /**
     * Only 4 sends m_body as a POST; any other value gives a GET with no body.
     */
    private final int m_kind;
    /**
     * Sent as request properties unchanged; may be null, and then no headers are set.
     */
    private final HashMap<String, String> m_headers;
    private final String m_body;
    private final OnListenerEvent m_listener;

    public interface OnListenerEvent {
        void onBegin(URL url);
        void onCancel(String result);
        void onFinish(HttpCommonTask task, HttpRetData ret);
        void onUpdate(URL url, int progress, int readed);
    }

    /**
     * Reply of one request: the status code, the raw body bytes, and the same bytes decoded as
     * UTF-8.
     */
    public static class HttpRetData {
        public int code;
        public String content;
        public byte[] databuffer;
    }

    public HttpCommonTask(String url, int kind, HashMap<String, String> headers, String body, OnListenerEvent listener) {
        m_url = url;
        m_kind = kind;
        m_headers = headers;
        m_body = body;
        m_listener = listener;
    }

    /**
     * 同步发送一次请求（在后台线程调用）。网络失败返回null；HTTP错误码也返回数据，content为回复正文。
     */
    public static HttpRetData request(String url, Map<String, String> headers, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Values are in milliseconds; a timeout raises an IOException, so request returns
            // null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(body != null ? "POST" : "GET");
            boolean gzip = false;
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                    // Name and value are both matched case-insensitively, so "content-encoding:
                    // GZIP" also turns compression on.
                    if (e.getKey().equalsIgnoreCase("Content-Encoding") && "gzip".equalsIgnoreCase(e.getValue())) gzip = true;
                }
            }
            if (body != null) {
                if (gzip) {
                    ByteArrayOutputStream zbuf = new ByteArrayOutputStream();
                    GZIPOutputStream zout = new GZIPOutputStream(zbuf);
                    zout.write(body);
                    // close writes the gzip trailer, so the buffer is complete only after it.
                    zout.close();
                    body = zbuf.toByteArray();
                }
                conn.setDoOutput(true);
                // The length is taken after compression; for example, a 1000-byte JSON body that
                // gzips to 300 bytes is announced as 300.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            HttpRetData ret = new HttpRetData();
            ret.code = conn.getResponseCode();
            // Codes of 400 and above are read from the error stream, so the service's error body
            // still reaches the caller; that stream may be null, which leaves the buffer empty.
            InputStream is = ret.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (is != null) {
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0) buf.write(b, 0, n);
                is.close();
            }
            ret.databuffer = buf.toByteArray();
            ret.content = new String(ret.databuffer, StandardCharsets.UTF_8);
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, the null return included.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPreExecute() {
        if (m_listener != null) {
            try {
                m_listener.onBegin(new URL(m_url));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected HttpRetData doInBackground(String... strings) {
        // The strings given to execute are ignored; all input comes from the constructor.
        byte[] body = (m_kind == 4 && m_body != null) ? m_body.getBytes(StandardCharsets.UTF_8) : null;
        HttpRetData ret = request(m_url, m_headers, body);
        // 非2xx回复按失败处理：content置空，调用方走各自的失败分支
        if (ret != null && (ret.code < 200 || ret.code >= 300)) ret.content = "";
        // code and databuffer stay intact, so a listener can still read an error reply from them.
        return ret;
    }

    @Override
    protected void onPostExecute(HttpRetData ret) {
        if (m_listener == null) return;
        // A null result means request hit an IOException; the listener then gets onCancel and
        // after it onFinish with null.
        if (ret == null) m_listener.onCancel("网络连接中断");
        m_listener.onFinish(this, ret);
    }
}
