package cn.lorrabex.app.utilitis;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Wrapper of the system DownloadManager: download() enqueues url to
 * getExternalFilesDir(DIRECTORY_DOWNLOADS)/fileName and, when the system reports the download
 * complete, calls the listener's onSuccess(path, id) or onFailed(e).
 */
public class AndroidDownloadManager {
    private final Context m_context;
    private final String m_url;
    private final String m_fileName;
    private final File m_file;
    private DownloadManager m_manager;
    private long m_downloadId = -1;
    private AndroidDownloadManagerListener m_listener;

    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != m_downloadId) return;
            int status = -1;
            Cursor cursor = getCursor();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (index >= 0) status = cursor.getInt(index);
                }
                cursor.close();
            }
            try {
                m_context.unregisterReceiver(m_receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (m_listener == null) return;
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                m_listener.onSuccess(m_file.getAbsolutePath(), id);
            } else {
                m_listener.onFailed(new Exception("下载失败：" + m_fileName + " status " + status));
            }
        }
    };

    public AndroidDownloadManager(Context context, String url, String fileName) {
        m_context = context.getApplicationContext();
        m_url = url;
        m_fileName = fileName;
        m_file = new File(m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    }

    public void setListener(AndroidDownloadManagerListener listener) {
        m_listener = listener;
    }

    /** Enqueues the download and returns its id (-1 when it cannot start; onFailed is called). */
    public long download() {
        if (m_listener != null) m_listener.onPrepare();
        try {
            m_manager = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(m_url));
            request.setTitle(m_fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setDestinationUri(Uri.fromFile(m_file));
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The broadcast comes from the system's download provider, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                m_context.registerReceiver(m_receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                m_context.registerReceiver(m_receiver, filter);
            }
            m_downloadId = m_manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                m_context.unregisterReceiver(m_receiver);
            } catch (IllegalArgumentException e2) {
                // not registered
            }
            if (m_listener != null) m_listener.onFailed(e);
        }
        return m_downloadId;
    }

    /** The DownloadManager row of this download (status, sizes); close it after use. */
    public Cursor getCursor() {
        if (m_manager == null) {
            m_manager = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return m_manager.query(new DownloadManager.Query().setFilterById(m_downloadId));
    }

    /** file:// Uri of the target file. */
    public Uri getUri() {
        return Uri.fromFile(m_file);
    }

    public interface AndroidDownloadManagerListener {
        void onPrepare();

        void onSuccess(String path, long id);

        void onFailed(Throwable throwable);
    }
}
