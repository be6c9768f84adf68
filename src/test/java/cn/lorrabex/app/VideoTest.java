package cn.lorrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.CustomVideoView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The songs: unit list, player with its lines, follow-read score, favourites, find, settings. */
public class VideoTest extends AppTestBase {
    private MainActivity main;
    private MediaPlayer engine;

    @Before
    public void mediaEngine() {
        // the user chose book 1 (PEP 三年级上册) before
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", 1).commit();
        // The host has no media decoder: every file opens as 6 s of media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    @After
    public void reset() {
        MainApp.m_ifcheck = false;
        ShadowAudioRecord.clearSource();
    }

    // ---- job 1: a song unit tile opens its list; free, locked, review mode
    @Test
    public void unitTileListsSongsFirstFreeOthersLocked() {
        openTile(0);
        ListView list = list("VideoList", R.id.lvSectionlist, 2);
        assertTrue(textOf(row(list, 0)).contains("Hello Song\n你好歌"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvFree).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ivLock).getVisibility());
        clickRow(list, 1);
        assertPurchasePrompt();
        clickRow(list, 0);
        waitScreen("VideoMain");
        assertEquals("Hello Song", main.m_tvSubBarTitle.getText().toString());

        // 审核模式 (the next start as a version under store review): every song open, without the "free" label
        MainApp.getInstance().finishAllActivity();
        shadowOf(app).clearNextStartedActivities();
        app.onCreate();
        MainApp.m_AppVersion = "100002";
        main = startToHome();
        assertTrue(MainApp.m_ifcheck);
        openTile(1);
        list = list("VideoList", R.id.lvSectionlist, 2);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ivLock).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tvFree).getVisibility());
        clickRow(list, 1);
        waitScreen("VideoMain");
        assertEquals("Rainbow Song", main.m_tvSubBarTitle.getText().toString());
    }

    // ---- job 2: videoUnit: several videos open the list, one video opens the player
    @Test
    public void unitScreenOpensListOrPlayerDirectly() throws Exception {
        main = startToHome();
        main.m_navController.navigate(R.id.id_videounit);
        ListView units = list("VideoUnit", R.id.lvUnitlist, 4);
        clickRow(units, 2); // Unit 3: locked for a book not activated
        assertPurchasePrompt();
        clickRow(units, 0);
        assertEquals(2, list("VideoList", R.id.lvSectionlist, 2).getCount());

        main = restartAsBuyer();
        main.m_navController.navigate(R.id.id_videounit);
        units = list("VideoUnit", R.id.lvUnitlist, 4);
        clickRow(units, 2); // one video: straight to the player, which loads the unit's list first
        ListView lines = list("VideoMain", R.id.lvTracklist, 2);
        assertEquals("Head and Shoulders", main.m_tvSubBarTitle.getText().toString());
        assertTrue(textOf(lines).contains("Knees and toes."));
    }

    // ---- job 3: the player: lines follow the video, previous/next, intro tab, the media cache
    @Test
    public void playerLinesFollowTheVideo() {
        ListView lines = openSong(0, 0, 3);
        CustomVideoView vv = video();
        String first = shadowOf(vv).getVideoPath();
        prepare(vv);
        assertEquals("0:06.000", text(R.id.tvEnd));
        assertTrue(textOf(lines).contains("Hello, hello!\n你好，你好！"));

        moveTo(vv, 2500);
        waitFor("line 2 follows the video", () -> selected(lines) == 1);
        assertEquals("0:02.500", text(R.id.tvProgress));
        click(view(R.id.ibtNext));
        waitFor("next line", () -> selected(lines) == 2);
        assertEquals(4000, vv.getCurrentPosition());
        click(view(R.id.ibtPrevious));
        waitFor("previous line", () -> selected(lines) == 1);
        assertEquals(2000, vv.getCurrentPosition());

        click(view(R.id.tab_tvintro));
        assertEquals(View.GONE, lines.getVisibility());
        assertTrue(textOf(view(R.id.tv_introduce)).contains("和新朋友打招呼的歌。"));
        click(view(R.id.tab_tvlyric));
        assertEquals(View.VISIBLE, lines.getVisibility());

        // the proxy kept the file: the next play of the song reads it from the cache folder
        String cachedPath = MainApp.m_cachepath + MainApp.m_Book.m_BookID + "_s1011.mp4";
        File cached = new File(cachedPath);
        waitFor("cached song file", () -> cached.length() > 0);
        main.onSupportNavigateUp();
        clickRow(list("VideoList", R.id.lvSectionlist, 2), 0);
        list("VideoMain", R.id.lvTracklist, 3);
        assertFalse(first.equals(cachedPath));
        assertEquals(cachedPath, shadowOf(video()).getVideoPath());
    }

    // ---- job 3: settings (kept and used): text mode, pause at each line, completion modes
    @Test
    public void settingsPauseAtLinesAndCompletionModes() {
        ListView lines = openSong(0, 0, 3);
        CustomVideoView vv = video();
        prepare(vv);
        settings(R.id.rbEn, R.id.rbRecycle, false);
        SharedPreferences p = app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        assertEquals(1, p.getInt("VideoShowTextMode", 0));
        assertFalse(p.getBoolean("VideoReadTextContinue", true));
        assertFalse(textOf(lines).contains("你好"));

        // not continuous: the video stops at the next line's start; play goes on with that line
        lines.performItemClick(null, 0, 0);
        waitFor("line 1", () -> selected(lines) == 0);
        moveTo(vv, 2100);
        waitFor("pause at the line end", () -> shadowOf(vv).getCurrentVideoState() == ShadowVideoView.PAUSE);
        assertEquals(1, view(R.id.ibtPalyAudio).getTag());
        click(view(R.id.ibtPalyAudio));
        waitFor("next line plays", () -> selected(lines) == 1 && shadowOf(vv).getCurrentVideoState() == ShadowVideoView.START);

        complete(vv); // replay from the first line
        waitFor("replay", () -> selected(lines) == 0 && Integer.valueOf(0).equals(view(R.id.ibtPalyAudio).getTag()));

        settings(R.id.rbEn, R.id.rbStop, false);
        complete(vv);
        assertEquals(-1, view(R.id.ibtPalyAudio).getTag());
        assertEquals("VideoMain", main.m_CurFragment.m_name);

        settings(R.id.rbEn, R.id.rbPlayNext, false);
        complete(vv); // the next song is locked
        assertPurchasePrompt();

        // kept: the player opened again uses them, and the dialog shows them
        main.onSupportNavigateUp();
        clickRow(list("VideoList", R.id.lvSectionlist, 2), 0);
        ListView lines2 = list("VideoMain", R.id.lvTracklist, 3);
        assertFalse(textOf(lines2).contains("你好"));
        click(view(R.id.btSettings));
        Dialog d = waitForDialog(R.id.rgOnComplete);
        assertEquals(R.id.rbPlayNext, ((RadioGroup) d.findViewById(R.id.rgOnComplete)).getCheckedRadioButtonId());
        assertEquals(R.id.rbEn, ((RadioGroup) d.findViewById(R.id.rgText)).getCheckedRadioButtonId());
    }

    // ---- job 3: an audio-only song shows rotating pictures instead of the video
    @Test
    public void audioOnlySongShowsPictures() {
        openSong(3, 0, 3); // Unit 4: "Animal Song", audio only
        ImageView pictures = (ImageView) view(R.id.aiImage);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertNotNull(pictures.getDrawable());
        assertEquals(1, video().width);
        assertTrue(shadowOf(video()).getVideoPath().contains("s1041.mp3"));
    }

    // ---- job 3: the pictures stop turning when the audio-only song ends during a fade
    @Test
    public void audioOnlySongPicturesStopWithTheSong() {
        openSong(3, 0, 3);
        ImageView pictures = (ImageView) view(R.id.aiImage);
        ShadowChoreographer.setPaused(true); // frames come with the clock, as on a display
        waitFor("a picture fading", () -> pictures.getAnimation() != null && !pictures.getAnimation().hasEnded());
        complete(video()); // the song ends (and stops there) while the picture fades
        ShadowChoreographer.setPaused(false); // the fade under way runs to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Animation last = pictures.getAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000)); // two turns' time: no new fade
        assertSame(last, pictures.getAnimation());
    }

    // ---- job 4: follow-read a line: record, WAV, score as shields, replay
    @Test
    public void followReadScoresTheRecording() {
        ListView lines = openSong(0, 0, 3);
        prepare(video());
        lines.performItemClick(null, 0, 0);
        click(view(R.id.btPronun));
        assertEquals("关闭", text(R.id.btPronun));
        assertEquals(View.VISIBLE, view(R.id.llPronun).getVisibility());
        assertEquals("Hello, hello!", text(R.id.tvPronunText));

        ShadowAudioRecord.setSource(new Voice(8000));
        click(view(R.id.llRecord));
        assertEquals("点击停止", text(R.id.tvRecord));
        waitScore();
        String score = score();
        int grade = (int) Double.parseDouble(score.substring(3, score.indexOf(' ')));
        assertTrue(score, grade >= 70);
        assertEquals(Math.round(grade / 20.0), shields(view(R.id.llShield)));
        assertTrue(textOf(lines).contains(score.substring(0, score.indexOf(' '))));
        File wav = new File(MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audiotemp/"
                + MainApp.m_User.m_UserID + "_10111.wav");
        assertTrue(wav.length() > 44 + 16000);

        waitFor("own recording played back", () -> "播放录音".equals(text(R.id.tvPlayrecord)));
        click(view(R.id.llPlayrecord));
        assertEquals("点击停止", text(R.id.tvPlayrecord));
    }

    /** A saved recording the player can't open: the line keeps the video's sound, and the recording shows as none. */
    @Test
    public void recordingThatCannotBeOpened() throws Exception {
        ListView lines = openSong(0, 0, 3);
        prepare(video());
        File rec = new File(MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audiotemp/"
                + MainApp.m_User.m_UserID + "_10111.wav");
        rec.getParentFile().mkdirs();
        java.nio.file.Files.write(rec.toPath(), new byte[]{1, 2, 3, 4});
        ShadowMediaPlayer.addException(DataSource.toDataSource(rec.getPath()), new java.io.IOException("corrupt"));

        lines.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, shadowOf(engine).getLeftVolume(), 0f);

        click(view(R.id.llPlayrecord));
        assertEquals("无录音", text(R.id.tvPlayrecord));
    }

    // ---- job 5: favourites: add from the player, listed on the favourites tile, removed there
    @Test
    public void favouritesAddListRemove() throws Exception {
        startToHome();
        main = restartAsBuyer(); // favourites open for a bought book
        openSong(0, 0, 3);
        click(view(R.id.btAddsong));
        waitFor("toast", () -> "收藏成功。".equals(ShadowToast.getTextOfLatestToast()));
        back("VideoList");
        back("HOME");
        click(main.m_CurFragment.vroot.findViewById(R.id.llFavorite));
        ListView favs = list("FavoriteList", R.id.lvSectionlist, 1);
        assertEquals(1, favs.getCount());
        assertTrue(textOf(row(favs, 0)).contains("Hello Song"));
        clickRow(favs, 0);
        list("VideoMain", R.id.lvTracklist, 3);
        assertEquals("取消", text(R.id.btAddsong));
        click(view(R.id.btAddsong));
        waitFor("toast", () -> "取消收藏成功。".equals(ShadowToast.getTextOfLatestToast()));
        back("FavoriteList");
        waitFor("empty favourites", () -> view(R.id.tvTips).getVisibility() == View.VISIBLE);
    }

    // ---- job 6: find by keyword; a second search; the last results come back on return
    @Test
    public void findSongsByKeyword() {
        main = startToHome();
        click(main.m_CurFragment.vroot.findViewById(R.id.llFind));
        waitScreen("FindVideo");
        search("animal");
        ListView found = list("FindVideo", R.id.lvSectionlist, 1);
        assertTrue(textOf(row(found, 0)).contains("Animal Song"));
        search("Colour");
        waitFor("second results", () -> found.getAdapter().getCount() == 2);
        assertTrue(textOf(found).contains("Rainbow Song"));
        clickRow(found, 0);
        list("VideoMain", R.id.lvTracklist, 3);
        assertEquals("Colour Song", main.m_tvSubBarTitle.getText().toString());
        main.onSupportNavigateUp();
        ListView back = list("FindVideo", R.id.lvSectionlist, 2);
        assertEquals("Colour", ((EditText) view(R.id.edInput)).getText().toString());
        assertEquals(View.VISIBLE, row(back, 1).findViewById(R.id.ivLock).getVisibility());
        // no hits after a search with hits: the tip, and none of the old rows
        search("dinosaur");
        waitFor("no hits", () -> view(R.id.tvTips).getVisibility() == View.VISIBLE);
        ListView none = (ListView) view(R.id.lvSectionlist);
        assertTrue(none.getAdapter() == null || none.getAdapter().getCount() == 0);
    }

    /** Leaving the unit list before its pictures arrive: they are still saved, and nothing fails. */
    @Test
    public void leavingTheUnitListBeforeItsPicturesArrive() {
        main = startToHome();
        FragmentManager screens = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
        main.m_navController.navigate(R.id.id_videounit);
        screens.executePendingTransactions();
        BaseFragment unitList = main.m_CurFragment;
        ListView units = unitList.vroot.findViewById(R.id.lvUnitlist);
        File picture = new File(MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/unit/"
                + ((BookInfo.UnitInfo) units.getAdapter().getItem(0)).photo);
        row(units, 0); // the first unit's picture starts loading
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screens.executePendingTransactions();
        waitFor("the picture that came after leaving", () -> picture.length() > 0);
        waitScreen("HOME");
    }

    /** A row recycled while its picture downloads keeps the picture of the unit it shows now. */
    @Test
    public void recycledUnitRowKeepsItsOwnPicture() throws Exception {
        main = startToHome();
        com.bumptech.glide.Glide.get(main).clearMemory(); // no picture of an earlier test held in memory
        FragmentManager screens = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
        main.m_navController.navigate(R.id.id_videounit);
        screens.executePendingTransactions();
        ListView units = main.m_CurFragment.vroot.findViewById(R.id.lvUnitlist);
        String dir = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/unit/";
        BookInfo.UnitInfo firstUnit = (BookInfo.UnitInfo) units.getAdapter().getItem(0);
        BookInfo.UnitInfo secondUnit = (BookInfo.UnitInfo) units.getAdapter().getItem(1);
        File first = new File(dir + firstUnit.photo);
        first.delete();
        try (java.io.InputStream in = new java.net.URL(secondUnit.photourl).openStream()) { // saved on an earlier visit
            java.nio.file.Files.copy(in, new File(dir + secondUnit.photo).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }

        View recycled = units.getAdapter().getView(0, null, units); // the first unit's picture downloads
        units.getAdapter().getView(1, recycled, units);             // scrolled: the row now shows the second unit
        ImageView face = recycled.findViewById(R.id.imgUnitface);
        android.graphics.drawable.Drawable shown = face.getDrawable();
        row(units, 0);                                              // the first unit's row again
        waitFor("first picture saved", () -> first.length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, face.getDrawable());
    }

    /** After a playback error the player's state is reset: the lines and progress follow again. */
    @Test
    public void playbackErrorLeavesThePlayerUsable() {
        ListView lines = openSong(0, 0, 3);
        CustomVideoView vv = video();
        prepare(vv);
        click(view(R.id.ibtNext)); // a seek is under way
        shadowOf(vv).getOnErrorListener().onError(engine, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ReflectionHelpers.setField(shadowOf(vv), "currentPosition", 4500);
        waitFor("progress follows", () -> "0:04.500".equals(text(R.id.tvProgress)));
        assertEquals(0, selected(lines));
    }

    // ---------------------------------------------------------------------------------------

    private void openTile(int tile) {
        if (main == null) {
            main = startToHome();
        }
        GridView grid = main.findViewById(R.id.gvFunctions);
        waitFor("unit tiles", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > tile);
        grid.performItemClick(null, tile, tile);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView openSong(int tile, int song, int lineCount) {
        openTile(tile);
        clickRow(list("VideoList", R.id.lvSectionlist, song + 1), song);
        return list("VideoMain", R.id.lvTracklist, lineCount);
    }

    private void back(String to) {
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        waitScreen(to);
    }

    private void waitScreen(String name) {
        try {
            waitFor(name, () -> main.m_CurFragment != null && name.equals(main.m_CurFragment.m_name)
                    && main.m_CurFragment.vroot != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; on " + (main.m_CurFragment == null ? null : main.m_CurFragment.m_name)
                    + ", book " + MainApp.m_Book.m_BookID + ", toast " + ShadowToast.getTextOfLatestToast()
                    + ", dialog " + (ShadowDialog.getLatestDialog() == null ? null : textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
        }
    }

    private ListView list(String screen, int id, int atLeast) {
        waitScreen(screen);
        BaseFragment f = main.m_CurFragment;
        ListView lv = f.vroot.findViewById(id);
        waitFor(screen + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() >= atLeast);
        return lv;
    }

    private static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static void clickRow(AdapterView<?> list, int i) {
        list.performItemClick(row(list, i), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return main.m_CurFragment.vroot.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String score() {
        return ((TextView) view(R.id.llPronun).findViewById(R.id.tvScore)).getText().toString();
    }

    private CustomVideoView video() {
        return (CustomVideoView) view(R.id.vvVideo);
    }

    private static int selected(ListView lines) {
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            if (row(lines, i).getBackground() != null) {
                return i;
            }
        }
        return -1;
    }

    private static void assertPurchasePrompt() {
        Dialog d = waitForDialog(R.id.btBuy);
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media engine opens the file (reading it through the app's caching proxy) and reports it ready. */
    private void prepare(CustomVideoView vv) {
        String path = shadowOf(vv).getVideoPath();
        try {
            if (path.startsWith("http")) {
                try (java.io.InputStream in = new java.net.URL(path).openStream()) {
                    assertTrue(in.readAllBytes().length > 1000);
                }
            }
            engine = new MediaPlayer();
            engine.setDataSource(path);
            engine.prepare();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(vv).getOnPreparedListener().onPrepared(engine);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The playback reaches ms; seeks asked for by the player finish as the engine would. */
    private void moveTo(CustomVideoView vv, int ms) {
        waitFor("seek done", () -> {
            if (vv.m_seeking) {
                shadowOf(engine).invokeSeekCompleteListener();
            }
            return !vv.m_seeking && !((cn.lorrabex.app.columns.video.videoMain) main.m_CurFragment).m_Changing;
        });
        ReflectionHelpers.setField(shadowOf(vv), "currentPosition", ms);
    }

    private void complete(CustomVideoView vv) {
        shadowOf(vv).getOnCompletionListener().onCompletion(engine);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void settings(int text, int onComplete, boolean continuous) {
        click(view(R.id.btSettings));
        Dialog d = waitForDialog(R.id.rgOnComplete);
        click(d.findViewById(text));
        click(d.findViewById(onComplete));
        android.widget.CheckBox cb = d.findViewById(R.id.cbContinue);
        if (cb.isChecked() != continuous) {
            click(cb);
        }
        click(d.findViewById(R.id.btOK));
    }

    private void search(String word) {
        ((EditText) view(R.id.edInput)).setText(word);
        click(view(R.id.btQuery));
        Dialog nag = ShadowDialog.getLatestDialog();
        if (nag != null && nag.isShowing()) {
            nag.dismiss();
        }
    }

    /** Recording runs on the device's clock: let it pass in step with the looper's. */
    private void waitScore() {
        long end = System.currentTimeMillis() + 20000;
        while (!score().startsWith("得分") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("score shown: " + score(), score().startsWith("得分"));
    }

    private static int shields(View bar) {
        int n = 0;
        int[] ids = {R.id.ivShield1, R.id.ivShield2, R.id.ivShield3, R.id.ivShield4, R.id.ivShield5};
        for (int id : ids) {
            ImageView iv = bar.findViewById(id);
            if (shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.ic_shield_full) {
                n++;
            }
        }
        return n;
    }

    /** A microphone hearing a steady voice-like tone of this amplitude (0 = silence). */
    private static final class Voice implements ShadowAudioRecord.AudioRecordSource {
        private final int amplitude;
        private long t;

        Voice(int amplitude) {
            this.amplitude = amplitude;
        }

        @Override
        public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
            for (int i = 0; i + 1 < size; i += 2, t++) {
                short v = (short) (amplitude * Math.sin(2 * Math.PI * 220 * t / 16000.0));
                b[off + i] = (byte) v;
                b[off + i + 1] = (byte) (v >> 8);
            }
            return size;
        }
    }
}
