package cn.lorrabex.app.utilitis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Audio file helpers for the recordings made by uyuAudioRecorder (16 kHz, mono, 16-bit PCM).
 */
public class AudioTools {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;

    /**
     * Writes pcmPath as a WAV file at wavPath (44-byte RIFF header + the PCM data). deletePcm
     * removes the PCM file afterwards. Returns false when the PCM file cannot be read or the WAV
     * file cannot be written (no WAV file is left then).
     */
    public static boolean makePCMFileToWAVFile(String pcmPath, String wavPath, boolean deletePcm) {
        File pcm = new File(pcmPath);
        File wav = new File(wavPath);
        if (!pcm.isFile()) {
            wav.delete();      // no recording: no stale WAV of an earlier one either
            return false;
        }
        long dataLen = pcm.length();
        try (FileInputStream in = new FileInputStream(pcm); FileOutputStream out = new FileOutputStream(wav)) {
            out.write(wavHeader(dataLen));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            wav.delete();
            return false;
        }
        if (deletePcm) {
            pcm.delete();
        }
        return true;
    }

    private static byte[] wavHeader(long dataLen) {
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS / 8;
        byte[] h = new byte[44];
        putStr(h, 0, "RIFF");
        putInt(h, 4, 36 + dataLen);
        putStr(h, 8, "WAVE");
        putStr(h, 12, "fmt ");
        putInt(h, 16, 16);                       // fmt chunk size
        h[20] = 1;                               // PCM
        h[22] = (byte) CHANNELS;
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        h[32] = (byte) (CHANNELS * BITS / 8);    // block align
        h[34] = (byte) BITS;
        putStr(h, 36, "data");
        putInt(h, 40, dataLen);
        return h;
    }

    private static void putStr(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] h, int at, long v) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) ((v >> (8 * i)) & 0xff);
    }
}
