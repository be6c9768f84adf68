package cn.lorrabex.app.utilitis;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音器: one AudioRecord (16 kHz, mono, 16-bit PCM) shared by the screens.
 * createDefaultAudio(base, listener) prepares a recording to base + "_out.pcm"; startRecord
 * starts it on a background thread; stopRecord stops it, closes the file and then calls
 * listener.onCompletefile() on the calling thread; release frees the recorder without the call.
 */
public class uyuAudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static uyuAudioRecorder m_Instance;

    private AudioRecord m_audioRecord;
    private int m_bufferSize;
    private String m_pcmPath;
    private closeListener m_closeListener;
    private Thread m_thread;
    private volatile boolean m_recording = false;

    private uyuAudioRecorder() {
    }

    public static synchronized uyuAudioRecorder getInstance() {
        if (m_Instance == null) {
            m_Instance = new uyuAudioRecorder();
        }
        return m_Instance;
    }

    /** Prepares a recording to basePath + "_out.pcm"; a recording still running is dropped. */
    @SuppressLint("MissingPermission")
    public void createDefaultAudio(String basePath, closeListener listener) {
        release();
        m_pcmPath = basePath + "_out.pcm";
        m_closeListener = listener;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        m_bufferSize = Math.max(minSize, BYTES_PER_SECOND / 10);
        try {
            m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, m_bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            m_audioRecord = null;
        }
    }

    /** Starts recording; listener (nullable) also gets every block of bytes read. */
    public void startRecord(RecordStreamListener listener) {
        if (m_audioRecord == null || m_recording) return;
        final FileOutputStream out;
        try {
            out = new FileOutputStream(m_pcmPath);
            m_audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        m_recording = true;
        final AudioRecord record = m_audioRecord;
        m_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeData(record, out, listener);
            }
        }, "uyuAudioRecorder");
        m_thread.start();
    }

    private void writeData(AudioRecord record, FileOutputStream out, RecordStreamListener listener) {
        byte[] buf = new byte[m_bufferSize];
        long start = System.currentTimeMillis();
        long written = 0;
        try {
            while (m_recording) {
                int n = record.read(buf, 0, buf.length);
                if (n > 0) {
                    out.write(buf, 0, n);
                    written += n;
                    if (listener != null) listener.recordOfByte(buf, 0, n);
                }
                // A real device blocks in read; keep a source that answers at once to real time.
                long ahead = written * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - start);
                if (ahead > 0 || n <= 0) {
                    Thread.sleep(Math.max(ahead, 10));
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the recording: the PCM file is complete when closeListener.onCompletefile() runs. When
     * recording never started (no microphone) the listener is still called and finds no file.
     */
    public void stopRecord() {
        if (m_recording) {
            finishThread();
        }
        closeListener listener = m_closeListener;
        m_closeListener = null;
        if (listener != null) listener.onCompletefile();
    }

    private void finishThread() {
        m_recording = false;
        if (m_thread != null) {
            try {
                m_thread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_thread = null;
        }
        if (m_audioRecord != null) {
            try {
                m_audioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stops any recording without calling the listener and frees the AudioRecord. */
    public void release() {
        if (m_recording) {
            finishThread();
        }
        m_closeListener = null;
        if (m_audioRecord != null) {
            m_audioRecord.release();
            m_audioRecord = null;
        }
    }

    public interface closeListener {
        void onCompletefile();
    }

    public interface RecordStreamListener {
        void recordOfByte(byte[] data, int begin, int end);
    }
}
