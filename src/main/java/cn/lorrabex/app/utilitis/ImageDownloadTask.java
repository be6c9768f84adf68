package cn.lorrabex.app.utilitis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * Downloads an image: executed with (url, localPath), saves the file there and hands back the
 * decoded Bitmap, or null when the download or the decoding fails.
 */
public class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
    private final OnPostExecuteListener m_listener;

    public ImageDownloadTask(OnPostExecuteListener listener) {
        m_listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (params == null || params.length < 2) return null;
        if (!params[1].equals(FileDownloadTask.fetch(params[0], params[1], null))) return null;
        return BitmapFactory.decodeFile(params[1]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (m_listener != null) m_listener.onPostResult(bitmap);
    }

    public interface OnPostExecuteListener {
        void onPostResult(Bitmap bitmap);
    }
}
