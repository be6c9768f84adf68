package cn.lorrabex.app.utilitis;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a local file: executed with (url, localPath). Parent folders are created,
 * the data goes to a temp file of its own in the same folder, renamed when complete. The result
 * is localPath on success, otherwise an error text (and no file is left behind).
 */
public class FileDownloadTask extends AsyncTask<String, Integer, String> {
    private final OnPostExecuteListener m_listener;

    public FileDownloadTask(OnPostExecuteListener listener) {
        m_listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (params == null || params.length < 2) return "no url or file";
        return fetch(params[0], params[1], this);
    }

    /** Saves url to localPath; returns localPath or an error text. task (nullable) gets progress. */
    static String fetch(String url, String localPath, FileDownloadTask task) {
        File dst = new File(localPath);
        File tmp = null;
        HttpURLConnection conn = null;
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            tmp = File.createTempFile(dst.getName() + ".", ".part", parent);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return "HTTP " + code;
            }
            int total = conn.getContentLength();
            int done = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (task != null) task.publishProgress(done, total);
                }
            }
            if (dst.exists()) dst.delete();
            if (!tmp.renameTo(dst)) {
                return "cannot write " + localPath;
            }
            return localPath;
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            if (tmp != null && tmp.exists()) tmp.delete();
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (m_listener != null) m_listener.onPostProgress(values);
    }

    @Override
    protected void onPostExecute(String result) {
        if (m_listener != null) m_listener.onPostResult(result);
    }

    public interface OnPostExecuteListener {
        void onPostProgress(Integer... values);

        void onPostResult(String result);
    }
}
