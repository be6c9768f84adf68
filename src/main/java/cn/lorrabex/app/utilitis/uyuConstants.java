package cn.lorrabex.app.utilitis;

/**
 * Constants of the letter-sound table.
 */
public class uyuConstants {
    /** Bytes of one letter clip in Letter.data. */
    private static final int LETTER_CLIP = 1152;

    /**
     * Byte offsets into m_Datapath/Letter.data (read by danci/WordMain.playLetterMp3). The file is
     * 4 rows of 26 clips, A..Z in each row, stored one after another with no header:
     *   row 0: voice of the ivAudio1 button (letters=0), a letter inside a word;
     *   row 1: the same voice, the last letter of a word;
     *   row 2: voice of the ivAudio0 button (letters=1), a letter inside a word;
     *   row 3: the same voice, the last letter of a word.
     * Clip k (k = row*26 + letter-'A') runs from arrayLetter[k] to arrayLetter[k+1]; the 105th
     * entry is the end of the file. Every clip is LETTER_CLIP = 1152 bytes: 8 MP3 frames of
     * MPEG-2 Layer III, 16 kHz, mono, 32 kbit/s, no padding (144 bytes each), so clips can be
     * joined byte by byte. Letter.data is therefore 104 * 1152 = 119808 bytes.
     */
    public static final int[] arrayLetter = new int[4 * 26 + 1];

    static {
        for (int k = 0; k < arrayLetter.length; k++) {
            arrayLetter[k] = k * LETTER_CLIP;
        }
    }
}
