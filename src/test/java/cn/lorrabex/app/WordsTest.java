/*
 * These tests drive the word book under Robolectric. They start from the home screen and go to the
 * word list, the word detail, follow-reading, dictation and the dictionary, checking titles, list
 * rows, files written under the book folder and which sounds the shadowed MediaPlayers are
 * playing. Before each test, every MediaPlayer is made to report a 250 ms length, and each player
 * the app creates is added to a shared list that playing and given scan by data source. Each test
 * sets main through startToHome and then moves between screens with screen, which waits for a new
 * current fragment of the expected name. Some tests also change static MainApp user state, the
 * shadows' media info or the microphone source partway through.
 */
package cn.lorrabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.columns.tingxie.DictationView;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Word book, word detail, follow-reading and dictation, from the home screen's word-book tile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordsTest extends AppTestBase {
    /** Every MediaPlayer the app makes, to see what it plays. */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by startToHome at the start of every test; screen and openWordBook read its
     * m_CurFragment to tell which screen is current.
     */
    private MainActivity main;

    @Before
    public void sounds() {
        // Every data source reports a 250 ms duration and no preparation delay, so a sound leaves
        // STARTED after 250 ms of the looper's clock; tests that need sounds to last longer
        // replace the provider with 60000 ms or 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // The listener fires for players created inside the app too, so players keeps every player
        // in creation order; released players stay in the list, which is what lets a test check
        // that a player reached END.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Counts a file only while a player holding it is in STARTED, so a sound that completed,
     * paused or was released no longer matches, unlike given.
     */
    private boolean playing(String path) {
        DataSource ds = DataSource.toDataSource(path);
        for (MediaPlayer p : players) {
            ShadowMediaPlayer s = shadowOf(p);
            if (ds.equals(s.getDataSource()) && s.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** Some player was given this file (it may have finished since). */
    private boolean given(String path) {
        DataSource ds = DataSource.toDataSource(path);
        for (MediaPlayer p : players) {
            if (ds.equals(shadowOf(p).getDataSource())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a book ID of 7 this gives m_Datapath + "/book7"; the tests expect img and audio folders
     * under it.
     */
    private static String bookDir() {
        return MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID;
    }

    /** Waits for a new screen of this name whose wait popup is gone. */
    private BaseFragment screen(String name, BaseFragment previous) {
        // All five conditions must hold. The fragment must be a different object from previous, so
        // returning to a screen of the same name still waits for a fresh one. It must also have
        // the expected m_name, a non-null vroot and no wait popup.
        waitFor(name, () -> main.m_CurFragment != null && main.m_CurFragment != previous
                && name.equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null
                && main.m_CurFragment.pop_WaitWindow == null);
        return main.m_CurFragment;
    }

    /**
     * Returns only after the word list has an adapter with at least one row, so callers can read
     * rows straight away.
     */
    private BaseFragment openWordBook() {
        main = startToHome();
        BaseFragment home = main.m_CurFragment;
        click(home.vroot.findViewById(R.id.llWordBook));
        BaseFragment wb = screen("WordBook", home);
        ListView lv = wb.vroot.findViewById(R.id.lvWords);
        waitFor("word rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return wb;
    }

    private static String text(BaseFragment f, int id) {
        return ((TextView) f.vroot.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row from the adapter with no convertView instead of reading the ListView's
     * children, so it works for rows that were never laid out.
     */
    private static String row(ListView lv, int i) {
        View v = lv.getAdapter().getView(i, null, lv);
        return ((TextView) v.findViewById(R.id.tvWord)).getText().toString();
    }

    /**
     * The book holds 23 words: page 1 shows 20 and page 2 the other 3. That is why the
     * previous-page link is hidden on page 1 and the next-page link on page 2.
     */
    @Test
    public void wordBookPagesThroughTheUsersWordsAndDownloadsTheirMedia() {
        BaseFragment wb = openWordBook();
        ListView lv = wb.vroot.findViewById(R.id.lvWords);
        assertEquals("单词本（1/2页）", text(wb, R.id.tvTitle));
        assertEquals(20, lv.getAdapter().getCount());
        assertEquals("apple", row(lv, 0));
        View first = lv.getAdapter().getView(0, null, lv);
        assertNotNull(((ImageView) first.findViewById(R.id.ivWord)).getDrawable());
        assertEquals(1, ((ImageView) first.findViewById(R.id.ivclickplay)).getDrawable().getLevel());
        // Opening page 1 must already have written the first word's picture, its two word sounds
        // and the e1001_1 sound; a length above zero means the file has content.
        assertTrue(new File(bookDir() + "/img/p1001.png").length() > 0);
        assertTrue(new File(bookDir() + "/audio/w1001_0.wav").length() > 0);
        assertTrue(new File(bookDir() + "/audio/w1001_1.wav").length() > 0);
        assertTrue(new File(bookDir() + "/audio/e1001_1.wav").length() > 0);
        assertEquals(View.INVISIBLE, wb.vroot.findViewById(R.id.tvPrepage).getVisibility());

        // The assert follows the click with no wait, so the row's sound must already be in STARTED
        // when click returns.
        click(first.findViewById(R.id.ivclickplay));
        assertTrue(playing(bookDir() + "/audio/w1001_0.wav"));

        click(wb.vroot.findViewById(R.id.tvNxtpage));
        waitFor("page 2", () -> wb.pop_WaitWindow == null && text(wb, R.id.tvTitle).equals("单词本（2/2页）"));
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("tiger", row(lv, 0));
        // Page 2's media are downloaded on the way as well.
        assertTrue(new File(bookDir() + "/img/p1022.png").length() > 0);
        assertEquals(View.INVISIBLE, wb.vroot.findViewById(R.id.tvNxtpage).getVisibility());

        // This is also asserted straight after the click, with no waitFor, so page 1 must be back
        // when click returns.
        click(wb.vroot.findViewById(R.id.tvPrepage));
        assertEquals("单词本（1/2页）", text(wb, R.id.tvTitle));
        assertEquals("apple", row(lv, 0));
    }

    /**
     * The two taps go through performClick with nothing run in between; the screen must still
     * settle on page 2 of 2, with tiger first.
     */
    @Test
    public void nextPageTappedTwiceWhileLoadingShowsPageTwoAndLeavingTheBookReleasesItsPlayer() {
        BaseFragment wb = openWordBook();
        View next = wb.vroot.findViewById(R.id.tvNxtpage);
        next.performClick();
        next.performClick();
        waitFor("page 2", () -> wb.pop_WaitWindow == null);
        assertEquals("单词本（2/2页）", text(wb, R.id.tvTitle));
        ListView lv = wb.vroot.findViewById(R.id.lvWords);
        assertEquals("tiger", row(lv, 0));

        ImageView play = lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivclickplay);
        click(play);
        // The loop keeps the last player whose data source matches the icon's tag, so if that
        // sound was loaded more than once, the newest player is the one checked.
        MediaPlayer rowPlayer = null;
        for (MediaPlayer p : players) {
            if (DataSource.toDataSource((String) play.getTag()).equals(shadowOf(p).getDataSource())) {
                rowPlayer = p;
            }
        }
        assertNotNull(rowPlayer);
        // Opening the word detail must release the list row's player: a MediaPlayer is in END only
        // after release().
        lv.performItemClick(null, 0, 0);
        screen("WordMain", wb);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rowPlayer).getState());
    }

    @Test
    public void wordDetailPlaysSpellsShowsVideoGroupsSimilarWordsAndRemovesTheWord() throws Exception {
        BaseFragment wb = openWordBook();
        // m_letterSound is static user state, set here before the detail screen opens so that the
        // detail spells the word first.
        MainApp.m_User.m_letterSound = true;
        ListView lv = wb.vroot.findViewById(R.id.lvWords);
        lv.performItemClick(null, 0, 0);
        BaseFragment wm = screen("WordMain", wb);
        assertEquals("单词本（第1/23个）", text(wm, R.id.tvTitle));
        assertEquals("apple", text(wm, R.id.tvWorden));
        assertEquals("(来自：三年级上册）", text(wm, R.id.tvWordfrom));

        // the letter sounds A-P-P-L-E are spelled first (voice of ivAudio0: rows 2 and 3), then the word plays
        byte[] letters = Files.readAllBytes(new File(MainApp.m_Datapath, "Letter.data").toPath());
        // TempLetter is the spelled word as the app wrote it. Letter.data is cut into 104 equal
        // clips, so clip is its length divided by 104.
        byte[] spelled = Files.readAllBytes(new File(MainApp.m_Datapath, "TempLetter").toPath());
        int clip = letters.length / 104;
        assertEquals(5 * clip, spelled.length);
        // Worked case for the second entry: key 67 (52 + 15) means bytes 67*clip up to 68*clip of
        // Letter.data must equal bytes clip up to 2*clip of TempLetter. The repeated 67 checks the
        // same clip again for the third entry.
        int[] keys = {52, 52 + 15, 52 + 15, 52 + 11, 78 + 4};
        for (int i = 0; i < keys.length; i++) {
            assertArrayEquals(Arrays.copyOfRange(letters, keys[i] * clip, (keys[i] + 1) * clip),
                    Arrays.copyOfRange(spelled, i * clip, (i + 1) * clip));
        }
        waitFor("the word after its spelling", () -> playing(bookDir() + "/audio/w1001_0.wav"));
        // The flag is cleared once the word is playing, so the taps that follow each check a
        // single sound.
        MainApp.m_User.m_letterSound = false;
        // With the 250 ms media info, the word leaves STARTED when it completes.
        waitFor("the word to end", () -> !playing(bookDir() + "/audio/w1001_0.wav"));
        click(wm.vroot.findViewById(R.id.ivAudio1));
        assertTrue(playing(bookDir() + "/audio/w1001_1.wav"));

        LinearLayout examples = wm.vroot.findViewById(R.id.llExample);
        // The sentence checked is child 1 of the example list; tapping it plays e1001_1.
        TextView ex = (TextView) examples.getChildAt(1);
        assertEquals("I eat an apple every day.", ex.getText().toString());
        click(ex);
        assertTrue(playing(bookDir() + "/audio/e1001_1.wav"));

        // the video streams through the caching proxy, which keeps a copy for the next visit
        TextView playVideo = wm.vroot.findViewById(R.id.tvPlayvideo);
        assertEquals("播放视频", playVideo.getText().toString());
        // Tapping the link shows vvWord and relabels the link; the view's address is a local HTTP
        // address.
        click(playVideo);
        CustomVideoView vv = wm.vroot.findViewById(R.id.vvWord);
        assertEquals(View.VISIBLE, vv.getVisibility());
        assertEquals("回到图片", playVideo.getText().toString());
        assertTrue(vv.m_fullfilename, vv.m_fullfilename.startsWith("http://127.0.0.1:"));
        byte[] video;
        // The test reads the whole stream itself, which checks that the full file is served: its
        // length must equal stubs/data/words/v1001.mp4 under the stubs.dir property.
        try (InputStream in = new URL(vv.m_fullfilename).openStream()) {
            video = in.readAllBytes();
        }
        assertEquals(new File(System.getProperty("stubs.dir"), "data/words/v1001.mp4").length(), video.length);
        // The cache name has no separator between m_cachepath and the book ID, and the wait gives
        // the copy time to finish after the read.
        File cached = new File(MainApp.m_cachepath + MainApp.m_Book.m_BookID + "_v1001.mp4");
        waitFor("cached video", () -> cached.length() == video.length);

        LinearLayout groups = wm.vroot.findViewById(R.id.llWordgroup);
        // The latest dialog is remembered so that the wait below needs a different dialog, not one
        // left from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        click(groups.getChildAt(1));
        waitFor("word group", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog group = ShadowDialog.getLatestDialog();
        String shown = textOf(group.getWindow().getDecorView());
        assertTrue(shown, shown.contains("apple pie") && shown.contains("苹果派"));
        group.dismiss();

        // remove it from the word book: the book then starts with the next word
        Button remove = wm.vroot.findViewById(R.id.btAddword);
        assertEquals("移出单词本", remove.getText().toString());
        click(remove);
        // Removal is confirmed only through the toast text, which names the word.
        waitFor("removed", () -> "移出单词“apple”成功。".equals(ShadowToast.getTextOfLatestToast()));
        click(wm.vroot.findViewById(R.id.ivBack));
        BaseFragment wb2 = screen("WordBook", wm);
        ListView lv2 = wb2.vroot.findViewById(R.id.lvWords);
        // With apple gone the book has 22 words, so page 1 still shows 20, banana heads it, and
        // the unit's wordcount reads 22.
        waitFor("reloaded book", () -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 20);
        assertEquals("banana", row(lv2, 0));
        assertEquals(22, MainApp.m_Book.m_CurrentUnit.wordcount);

        // a similar-word comparison, from the word "big"
        assertEquals("big", row(lv2, 1));
        // Row 1 of the reloaded page is big. Its detail shows llSynonym, and tapping that list's
        // second child opens the comparison dialog.
        lv2.performItemClick(null, 1, 1);
        BaseFragment big = screen("WordMain", wb2);
        LinearLayout synonym = big.vroot.findViewById(R.id.llSynonym);
        assertEquals(View.VISIBLE, synonym.getVisibility());
        click(synonym.getChildAt(1));
        // The comparison must be a dialog other than the word-group one dismissed earlier.
        waitFor("comparison", () -> ShadowDialog.getLatestDialog() != group && ShadowDialog.getLatestDialog().isShowing());
        shown = textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // No "<" may appear, so no raw angle-bracket markup shows in the comparison text.
        assertTrue(shown, shown.contains("近义词辨析:big / large") && shown.contains("口语常用") && !shown.contains("<"));
    }

    /**
     * With the flag on but Letter.data deleted, the word must still start at once, unspelled.
     */
    @Test
    public void wordDetailWithoutTheLetterSoundsPlaysTheWordUnspelled() {
        BaseFragment wb = openWordBook();
        MainApp.m_User.m_letterSound = true;
        assertTrue(new File(MainApp.m_Datapath, "Letter.data").delete());
        // A 60-second length keeps the word in STARTED for the assert below, which has no waitFor.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((ListView) wb.vroot.findViewById(R.id.lvWords)).performItemClick(null, 0, 0);
        BaseFragment wm = screen("WordMain", wb);
        assertEquals("apple", text(wm, R.id.tvWorden));
        assertTrue(playing(bookDir() + "/audio/w1001_0.wav"));
    }

    /** A loud tone for the microphone, so the recording gets a score. */
    private static void speak() {
        // Each read fills the buffer with 16-bit samples of a 300 Hz sine at amplitude 12000,
        // computed as if at 16000 samples per second. n counts samples across reads, so the wave
        // carries on smoothly from one read to the next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                // The test i + 1 < size leaves an odd last byte unwritten. For size 5, bytes 0 to
                // 3 are filled (two samples).
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    short v = (short) (12000 * Math.sin(2 * Math.PI * 300 * n / 16000.0));
                    // Each sample is stored low byte first, then high byte.
                    buf[off + i] = (byte) v;
                    buf[off + i + 1] = (byte) (v >> 8);
                }
                // The count is rounded down to even, matching what was written: size 5 returns 4.
                return size - size % 2;
            }
        });
    }

    @Test
    public void followReadingRecordsScoresReplaysAndGoesThroughEveryWord() throws Exception {
        BaseFragment wb = openWordBook();
        speak();
        click(wb.vroot.findViewById(R.id.btFollow));
        BaseFragment wr = screen("WordRead", wb);
        assertEquals("单词本-读音（第1/23个）", text(wr, R.id.tvTitle));
        // given rather than playing, since the 250 ms reference sound may already have completed.
        assertTrue(given(bookDir() + "/audio/w1001_0.wav"));
        waitFor("reference sound to end", () -> !playing(bookDir() + "/audio/w1001_0.wav"));

        // record, stop by a tap ("点击停止"), get the score with its shields, hear the recording
        click(wr.vroot.findViewById(R.id.rlRecord));
        BaseFragment rec = wr;
        waitFor("recording", () -> text(rec, R.id.tvRecordText).startsWith("点击停止"));
        // Real time passes here before the second tap stops the recording.
        Thread.sleep(600);
        click(wr.vroot.findViewById(R.id.rlRecord));
        // The recording is saved as the user ID, an underscore and the word ID in the book's audio
        // folder. More than 44 bytes means there are samples past a standard 44-byte WAV header.
        String wav = bookDir() + "/audio/" + MainApp.m_User.m_UserID + "_1001.wav";
        assertTrue(new File(wav).length() > 44);
        assertTrue(playing(wav));
        waitFor("score", () -> wr.vroot.findViewById(R.id.llScore).getVisibility() == View.VISIBLE);
        String score = text(wr, R.id.tvScore) + " " + text(wr, R.id.tvComment);
        // The score must follow "得分：" with no space. For example, "得分：85" joined to the comment
        // gives "得分：85 …", and substring(3, first space) parses 85.
        assertTrue(score, score.startsWith("得分：") && !score.startsWith("得分： "));
        double grade = Double.parseDouble(score.substring(3, score.indexOf(' ')));
        assertTrue(score, grade > 0);
        assertEquals(View.VISIBLE, wr.vroot.findViewById(R.id.llShield).getVisibility());
        assertTrue(text(wr, R.id.tvComment).length() > 0);
        waitFor("replay to end", () -> !playing(wav));
        click(wr.vroot.findViewById(R.id.rlPlayRecord));
        assertTrue(playing(wav));

        // "下一个" goes through all 23 words, fetching page 2 of the book after word 20
        BaseFragment cur = wr;
        // Because screen demands a different fragment object, each tap must bring up a new
        // WordRead screen, and the title counts across both pages.
        for (int i = 2; i <= 23; i++) {
            assertEquals("下一个", text(cur, R.id.btNxt));
            click(cur.vroot.findViewById(R.id.btNxt));
            cur = screen("WordRead", cur);
            assertEquals("单词本-读音（第" + i + "/23个）", text(cur, R.id.tvTitle));
        }
        // The last word is vest; its button reads 结束 and leads back to the word book.
        assertEquals("vest", text(cur, R.id.tvWorden));
        assertEquals("结束", text(cur, R.id.btNxt));
        click(cur.vroot.findViewById(R.id.btNxt));
        screen("WordBook", cur);
    }

    @Test
    public void dictationPlaysTheChosenUnitsWordsWithIntervalRepeatLoopAndShuffle() {
        BaseFragment wb = openWordBook();
        click(wb.vroot.findViewById(R.id.btDictation));
        BaseFragment dt = screen("Dictation", wb);
        assertEquals("单词听写", text(dt, R.id.tvTitle));
        Spinner units = dt.vroot.findViewById(R.id.spUnit);
        // Four units are listed; position 3 is the locked one.
        waitFor("units", () -> units.getAdapter().getCount() == 4);

        // the locked unit is shown disabled and cannot be chosen; a recycled row of an open unit is enabled
        View locked = units.getAdapter().getDropDownView(3, null, units);
        assertFalse(locked.findViewById(android.R.id.text1).isEnabled());
        View open = units.getAdapter().getDropDownView(1, locked, units);
        assertTrue(open.findViewById(android.R.id.text1).isEnabled());
        units.setSelection(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After idle() runs the pending work, the selection must read 0, not the locked unit.
        assertEquals(0, units.getSelectedItemPosition());

        units.setSelection(1);
        waitFor("unit words", () -> dt.pop_WaitWindow == null);
        // Unit 1's six word IDs, in the order they must play when not shuffled; the file checks
        // and the expected list below both come from this array.
        String[] ids = {"1003", "1004", "1006", "1012", "1018", "1020"};
        for (String id : ids) {
            assertTrue(new File(bookDir() + "/audio/w" + id + "_0.wav").length() > 0);
        }

        // interval 1 s, each word once, no loop: all words in order, 1 s apart, then it stops
        // (a sound lasts 2 s of the looper's clock here, long enough for the 100 ms ticks to see it play)
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SeekBar interval = dt.vroot.findViewById(R.id.sbInterval);
        SeekBar repeat = dt.vroot.findViewById(R.id.sbRepeat);
        // Progress 1 shows a 1-second interval, and progress 0 shows one repeat, so the repeat bar
        // counts from one.
        interval.setProgress(1);
        repeat.setProgress(0);
        assertEquals("读音间隔：1秒", text(dt, R.id.tvInterval));
        assertEquals("重复次数：1次", text(dt, R.id.tvRepeat));
        DictationView dv = dt.vroot.findViewById(R.id.dvWords);
        Button action = dt.vroot.findViewById(R.id.btAction);
        List<String> played = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        click(action);
        assertEquals("暂停", action.getText().toString());
        // The unit is finished when the action button reads 播放 again.
        waitFor("the whole unit", () -> {
            record(dv, ids, played, starts);
            return action.getText().toString().equals("播放");
        });
        List<String> expected = new ArrayList<>();
        for (String id : ids) {
            expected.add("w" + id + "_0.wav");
        }
        assertEquals(expected, played);
        // Gaps are measured in wall-clock milliseconds and must be at least 900 ms, a little under
        // the 1-second interval.
        for (int i = 1; i < starts.size(); i++) {
            assertTrue("gap " + (starts.get(i) - starts.get(i - 1)), starts.get(i) - starts.get(i - 1) >= 900);
        }

        // shuffled, each word twice (its two sounds), no pause, looping: the unit in some order, then again
        interval.setProgress(0);
        repeat.setProgress(1);
        click(dt.vroot.findViewById(R.id.swOrder));
        click(dt.vroot.findViewById(R.id.swLoop));
        assertTrue(((Switch) dt.vroot.findViewById(R.id.swLoop)).isChecked());
        played.clear();
        click(action);
        // More than 12 entries (six words with two sounds each) means a second round has begun.
        waitFor("more than one round", () -> {
            record(dv, ids, played, starts);
            return played.size() > 2 * ids.length;
        });
        assertEquals("暂停", action.getText().toString());
        List<String> round = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            String first = played.get(2 * i);
            // In each pair, the first entry is a word's _0 sound and the second its _1.
            // substring(1, 5) turns w1012_0.wav into 1012.
            assertTrue(first, first.endsWith("_0.wav"));
            assertEquals(first.replace("_0.wav", "_1.wav"), played.get(2 * i + 1));
            round.add(first.substring(1, 5));
        }
        // Six pairs holding all six distinct IDs means each word plays exactly once per round.
        assertTrue(round.containsAll(Arrays.asList(ids)));
        // Entry 12, the start of round two, must be the same file as entry 0.
        assertEquals(played.get(0), played.get(2 * ids.length));
        // Tapping while it loops pauses playback and relabels the button 播放.
        click(action);
        assertEquals("播放", action.getText().toString());
    }

    @Test
    public void choosingAnotherUnitWhileOneLoadsClosesItsPopup() {
        BaseFragment wb = openWordBook();
        click(wb.vroot.findViewById(R.id.btDictation));
        BaseFragment dt = screen("Dictation", wb);
        Spinner units = dt.vroot.findViewById(R.id.spUnit);
        waitFor("units", () -> units.getAdapter().getCount() == 4);
        // the spinner reports unit 1, then unit 2 before unit 1's words have arrived
        units.getOnItemSelectedListener().onItemSelected(units, null, 1, 1);
        android.widget.PopupWindow first = dt.pop_WaitWindow;
        assertTrue(first.isShowing());
        units.getOnItemSelectedListener().onItemSelected(units, null, 2, 2);
        waitFor("unit words", () -> dt.pop_WaitWindow == null);
        // Unit 1's popup must be closed as well, not only the one that dt.pop_WaitWindow last
        // held.
        assertFalse(first.isShowing());
    }

    /** Notes each new sound the dictation starts, with the time (its 100 ms ticks run in real time). */
    private static void record(DictationView dv, String[] ids, List<String> played, List<Long> starts) {
        if (!dv.player.isPlaying()) {
            return;
        }
        DataSource ds = shadowOf(dv.player).getDataSource();
        for (String id : ids) {
            for (String n : new String[]{"w" + id + "_0.wav", "w" + id + "_1.wav"}) {
                if (DataSource.toDataSource(bookDir() + "/audio/" + n).equals(ds)
                        && (played.isEmpty() || !n.equals(played.get(played.size() - 1)))) {
                    played.add(n);
                    starts.add(System.currentTimeMillis());
                }
            }
        }
    }

    @Test
    public void recordingWorksAfterTheMicrophoneWasFirstRefused() {
        BaseFragment wb = openWordBook();
        // With RECORD_AUDIO denied, the test itself feeds onRequestPermissionsResult a denial for
        // request code 9.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(wb.vroot.findViewById(R.id.btFollow));
        BaseFragment wr = screen("WordRead", wb);
        waitFor("reference sound to end", () -> !playing(bookDir() + "/audio/w1001_0.wav"));
        click(wr.vroot.findViewById(R.id.rlRecord));
        main.onRequestPermissionsResult(9, new String[]{android.Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // idle() runs the posted work so that the toast exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, one tap must start recording and the next must stop it.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(wr.vroot.findViewById(R.id.rlRecord));
        waitFor("recording", () -> text(wr, R.id.tvRecordText).startsWith("点击停止"));
        click(wr.vroot.findViewById(R.id.rlRecord));
        waitFor("recording stopped", () -> !text(wr, R.id.tvRecordText).startsWith("点击停止"));
    }

    @Test
    public void playingTheRecordingBeforeThereIsOneLeavesTheSoundsPlayable() {
        BaseFragment wb = openWordBook();
        click(wb.vroot.findViewById(R.id.btFollow));
        BaseFragment wr = screen("WordRead", wb);
        waitFor("reference sound to end", () -> !playing(bookDir() + "/audio/w1001_0.wav"));
        String wav = bookDir() + "/audio/" + MainApp.m_User.m_UserID + "_1001.wav";
        assertFalse(new File(wav).exists());
        // as on a device, a player cannot open a file that is not there
        ShadowMediaPlayer.addException(DataSource.toDataSource(wav), new FileNotFoundException(wav));
        // The failed attempt to play the missing recording must not block later sounds: ivAudio1's
        // sound must still start right after.
        click(wr.vroot.findViewById(R.id.rlPlayRecord));
        click(wr.vroot.findViewById(R.id.ivAudio1));
        assertTrue(playing(bookDir() + "/audio/w1001_1.wav"));
    }

    @Test
    public void pageWhoseSoundsAreOnDiskButNotItsPicturesStillFinishesLoading() {
        BaseFragment wb = openWordBook();
        // Going to page 2 and back first puts both pages' sounds on disk.
        click(wb.vroot.findViewById(R.id.tvNxtpage));
        waitFor("page 2", () -> wb.pop_WaitWindow == null && text(wb, R.id.tvTitle).equals("单词本（2/2页）"));
        click(wb.vroot.findViewById(R.id.tvPrepage));
        for (File f : new File(bookDir() + "/img").listFiles()) {
            assertTrue(f.delete());
        }
        // removing a word reloads the book: every sound is on disk, the pictures must be fetched again
        ((ListView) wb.vroot.findViewById(R.id.lvWords)).performItemClick(null, 3, 3);
        BaseFragment wm = screen("WordMain", wb);
        click(wm.vroot.findViewById(R.id.btAddword));
        waitFor("removed", () -> "移出单词“cat”成功。".equals(ShadowToast.getTextOfLatestToast()));
        click(wm.vroot.findViewById(R.id.ivBack));
        BaseFragment again = screen("WordBook", wm);
        ListView lv = again.vroot.findViewById(R.id.lvWords);
        // After the reload, page 1 still has 20 rows, dog is at row 3, and p1001 has been fetched
        // again.
        assertEquals(20, lv.getAdapter().getCount());
        assertEquals("dog", row(lv, 3));
        assertTrue(new File(bookDir() + "/img/p1001.png").length() > 0);
    }

    @Test
    public void wordAddedInTheDictionaryShowsInTheWordBook() {
        main = startToHome();
        BaseFragment home = main.m_CurFragment;
        click(home.vroot.findViewById(R.id.llDictionary));
        BaseFragment dict = screen("Dictionary", home);
        ((EditText) dict.vroot.findViewById(R.id.edInput)).setText("book");
        click(dict.vroot.findViewById(R.id.btQuery));
        waitFor("book", () -> text(dict, R.id.tvWord).startsWith("book"));
        click(dict.vroot.findViewById(R.id.btAddword));
        waitFor("added", () -> "添加单词“book”成功。".equals(ShadowToast.getTextOfLatestToast()));
        // onSupportNavigateUp must lead back to the HOME screen.
        main.onSupportNavigateUp();
        BaseFragment home2 = screen("HOME", dict);
        click(home2.vroot.findViewById(R.id.llWordBook));
        BaseFragment wb = screen("WordBook", home2);
        // Adding book raises the count from 23 to 24, so page 2 holds 4 words, with book last at
        // row 3.
        assertEquals(24, MainApp.m_Book.m_CurrentUnit.wordcount);
        click(wb.vroot.findViewById(R.id.tvNxtpage));
        waitFor("page 2", () -> wb.pop_WaitWindow == null && text(wb, R.id.tvTitle).equals("单词本（2/2页）"));
        ListView lv = wb.vroot.findViewById(R.id.lvWords);
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("book", row(lv, 3));
    }
}
