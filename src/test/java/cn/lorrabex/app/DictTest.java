/*
 * Drives the dictionary and translator screens, opened from home-screen tiles, through real clicks
 * and waits against the backend and the translation and speech services. A media-info hook records
 * every data source the app hands to a media player, so tests can check sound by asking whether a
 * cached file was both written and played. The dictionary tests type a word, wait for the
 * headword, then inspect the definition sections, cached sound, picture and video, and the
 * fallback chain of lookups. The translator tests send text, voice or a photo and read the newest
 * chat bubble through `lastReply`, which also fixes the list's layout first. `open` must run first
 * in each test, because the helpers read `main` and `list` from it.
 */
package cn.lorrabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.CustomVideoView;
import cn.lorrabex.app.utilitis.FileDownloadTask;
import cn.lorrabex.app.utilitis.ZoomImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Dictionary and translator, from the home screen's tiles, against the backend and Microsoft stand-ins. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictTest extends AppTestBase {
    /** What the app hands to a media player, in order. */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    /**
     * Set by `open`; `lastReply` and `startedForResult` read this activity and its current
     * fragment.
     */
    private MainActivity main;

    /**
     * Runs before every test, so playback started while a screen opens is already recorded.
     */
    @Before
    public void recordPlayback() throws Exception {
        // Each prepared source is recorded in order and reported as 800 ms long with no
        // preparation delay, so the shadow player can finish playback on its own.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(800, 0);
        });
    }

    /**
     * Starts at home, taps the tile, then waits until the current fragment carries the expected
     * name and has built its root view, which is the view returned.
     */
    private View open(int tile, String name) {
        main = startToHome();
        click(main.findViewById(tile));
        waitFor(name, () -> main.m_CurFragment != null && name.equals(main.m_CurFragment.m_name)
                && main.m_CurFragment.vroot != null);
        return main.m_CurFragment.vroot;
    }

    /**
     * Needs both a non-empty file on disk and a recorded playback of exactly that path; an empty
     * or missing download fails even if the app tried to play it.
     */
    private boolean playedFile(String path) {
        return new File(path).length() > 0 && played.contains(DataSource.toDataSource(path));
    }

    /**
     * Lists the files in the user temp folder whose names match the regex and checks whether any
     * one was played; a missing folder gives null from `listFiles` and counts as not played.
     */
    private boolean playedAny(String regex) {
        File[] fs = new File(MainApp.m_Datapath + "/usertemp/").listFiles((d, n) -> n.matches(regex));
        if (fs != null) for (File f : fs) if (playedFile(f.getPath())) return true;
        return false;
    }

    /**
     * Types the word and presses query; the wait ends once the headword view starts with the word,
     * so later sections may still be loading when it returns.
     */
    private String lookUp(View root, String word) {
        ((EditText) root.findViewById(R.id.edInput)).setText(word);
        // The query button starts the lookup; the headword view only changes once an answer
        // arrives.
        click(root.findViewById(R.id.btQuery));
        // The headword line is re-read after the wait, so its pronunciation part is part of the
        // result.
        TextView tv = root.findViewById(R.id.tvWord);
        waitFor("headword of " + word, () -> tv.getText().toString().startsWith(word));
        return tv.getText().toString();
    }

    /**
     * Checks a word held by the backend's local record: headword with both pronunciations, every
     * definition section, cached sound and picture, video and adding to the word book.
     */
    @Test
    public void dictionaryShowsLocalRecordWithSoundPictureVideoAndAddsIt() {
        View root = open(R.id.llDictionary, "Dictionary");
        String dir = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/";
        assertEquals("apple 美: ˈæpl  英:ˈæpl", lookUp(root, "apple"));
        String sections = textOf(root.findViewById(R.id.llDef));
        for (String s : new String[] {"【释义】", "n. 苹果", "【例句】", "我每天吃一个苹果。", "【音节】", "【近义词】", "【词根】", "【搭配】"}) {
            assertTrue(s + " in " + sections, sections.contains(s));
        }
        // the word's sound is downloaded into the cache and plays once
        waitFor("headword sound", () -> playedFile(dir + "apple.wav"));
        // its picture shows and is kept in the cache
        ImageView iv = root.findViewById(R.id.ivWord);
        // The picture must be both on screen and written to the book's audio cache folder.
        waitFor("picture", () -> iv.getDrawable() != null && new File(dir + "apple.png").length() > 0);
        // its video plays through the video cache
        CustomVideoView vv = root.findViewById(R.id.vvWord);
        click(root.findViewById(R.id.tvPlayvideo));
        assertEquals(View.VISIBLE, vv.getVisibility());
        // The video view is handed an address on the local host, which is how playback goes
        // through the video cache.
        assertTrue(vv.m_fullfilename, vv.m_fullfilename.startsWith("http://127.0.0.1"));
        // add to word book (72)
        click(root.findViewById(R.id.btAddword));
        // Waits for any toast naming the word, then asserts its exact success wording.
        waitFor("add-word answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("apple"));
        assertEquals("添加单词“apple”成功。", ShadowToast.getTextOfLatestToast());
    }

    /** The dictionary's buttons show their words whole, in a colour that stands out from their own background. */
    @Test
    public void dictionaryButtonWordsAreWholeAndReadable() {
        View root = open(R.id.llDictionary, "Dictionary");
        lookUp(root, "apple");
        for (int id : new int[] {R.id.btClear, R.id.btQuery, R.id.btAddword}) {
            TextView b = root.findViewById(id);
            String word = b.getText().toString();
            assertTrue(word + " whole", b.isShown() && b.getLayout().getLineCount() == 1
                    && b.getPaint().measureText(word) <= b.getWidth() - b.getCompoundPaddingLeft() - b.getCompoundPaddingRight()
                    && b.getLayout().getHeight() <= b.getHeight() - b.getCompoundPaddingTop() - b.getCompoundPaddingBottom());
            // Starting from white means a transparent or missing background is judged as white.
            Bitmap bg = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            bg.eraseColor(Color.WHITE);
            if (b.getBackground() != null) {
                b.getBackground().setBounds(0, 0, b.getWidth(), b.getHeight());
                b.getBackground().draw(new Canvas(bg));
            }
            // Luminance is 0 for black and 1 for white.
            float text = Color.luminance(b.getCurrentTextColor()), back = Color.luminance(bg.getPixel(b.getWidth() / 2, b.getHeight() / 2));
            // Contrast ratio with the usual 0.05 offset: white text on black gives 1.05 / 0.05 =
            // 21, while two equal colours give 1, so at least 3 is required.
            assertTrue(word + " readable", (Math.max(text, back) + 0.05f) / (Math.min(text, back) + 0.05f) >= 3);
        }
    }

    /**
     * Walks the lookup chain: the translator service for English and Chinese words, the server
     * dictionary for words only it has, and the no-hit tip for unknown words.
     */
    @Test
    public void dictionaryLooksUpThroughTranslatorAndServerFallbacks() {
        View root = open(R.id.llDictionary, "Dictionary");
        // English word the backend lacks: Microsoft lookup + examples, headword spoken by text to speech
        lookUp(root, "cat");
        View def = root.findViewById(R.id.llDef);
        waitFor("examples of cat", () -> textOf(def).contains("那只猫在沙发上睡觉。"));
        assertTrue(textOf(def).contains("n. 猫科动物"));
        assertTrue(textOf(def).contains("kitty;"));
        TextView word = root.findViewById(R.id.tvWord);
        // The headword's tag holds the path of the text-to-speech file, so the wait needs the tag
        // set and that file played.
        waitFor("spoken headword", () -> word.getTag() != null && playedFile((String) word.getTag()));
        // Chinese word: Microsoft lookup zh -> en
        lookUp(root, "猫");
        waitFor("Chinese examples", () -> textOf(def).contains("My cat likes fish."));
        assertTrue(textOf(def).contains("n. cat"));
        // a word only the server dictionary (104) has
        lookUp(root, "hello");
        // The server dictionary's headword format carries a British pronunciation in brackets.
        waitFor("104 headword", () -> word.getText().toString().contains("(英音)[həˈləʊ]"));
        waitFor("104 sections", () -> textOf(def).contains("【词形变化】"));
        assertTrue(textOf(def).contains("你好"));
        // a server record whose plural list is empty (an uncountable noun) shows its other forms
        lookUp(root, "milk");
        waitFor("forms of milk", () -> textOf(def).contains("第三人称单数：milks"));
        // An empty plural list must leave out the plural label entirely, not print it with nothing
        // after it.
        assertFalse(textOf(def).contains("复数"));
        // a word nobody knows
        // (the headword alone may show first, when its spoken form arrives before the server's reply)
        lookUp(root, "zzqx");
        waitFor("no-hit tip", () -> word.getText().toString().equals("zzqx  抱歉，没有查到这个单词。"));
        // A missed word leaves the headword with no click handler, so nothing can be played from
        // it.
        assertFalse(word.hasOnClickListeners());
        // an empty query sends nothing
        ((EditText) root.findViewById(R.id.edInput)).setText("  ");
        click(root.findViewById(R.id.btQuery));
        // A blank query must leave the previous no-hit headword untouched, proving no lookup ran.
        assertEquals("zzqx  抱歉，没有查到这个单词。", word.getText().toString());
    }

    /** The dictionary fetches a missing sound again each time its entry redraws: two downloads of one file at once. */
    @Test
    public void twoDownloadsOfOneFileAtOnceBothLeaveTheWholeFile() throws Exception {
        // 64 KiB of seeded random bytes, so every run serves the same content and any mix-up
        // between the two writers shows in the comparison.
        byte[] body = new byte[64 * 1024];
        new Random(7).nextBytes(body);
        // Each request counts down and then waits, so neither response starts until both requests
        // have arrived, which forces the two downloads to overlap.
        CountDownLatch both = new CountDownLatch(2);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two threads let both handlers block on the latch at once; with one thread the second
        // request would never reach the latch.
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.createContext("/", ex -> {
            both.countDown();
            try {
                both.await(10, TimeUnit.SECONDS);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    // 64 KiB in 8192-byte chunks is 8 writes, each followed by 20 ms of sleep,
                    // about 160 ms per response.
                    for (int i = 0; i < body.length; i += 8192) { // slowly, so that the two overlap
                        out.write(body, i, 8192);
                        out.flush();
                        Thread.sleep(20);
                    }
                }
            } catch (InterruptedException e) {
                // Turning an interrupted wait into a runtime error aborts that exchange instead of
                // silently serving nothing.
                throw new RuntimeException(e);
            }
        });
        server.start();
        try {
            // Port 0 was asked for, so the real port is read back from the started server.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apple.wav";
            String path = app.getFilesDir() + "/book0/audio/apple.wav";
            List<String> results = new CopyOnWriteArrayList<>();
            for (int i = 0; i < 2; i++) {
                new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
                    @Override
                    public void onPostProgress(Integer... values) {
                    }

                    @Override
                    public void onPostResult(String result) {
                        results.add(result);
                    }
                }).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, url, path);
            }
            // Results arrive on other threads, hence the thread-safe list and the wait on its
            // size.
            waitFor("both downloads", () -> results.size() == 2);
            assertEquals(Arrays.asList(path, path), results);
            assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        } finally {
            // Stops the server even when an assertion fails, so its port and threads do not
            // outlive the test.
            server.stop(0);
        }
    }

    /**
     * The translator's chat list, set by each translator test after `open`.
     */
    private ListView list;

    /**
     * Waits until the adapter holds at least `count` bubbles, lays the list out at 360 by 4000 so
     * rows have a size, and returns the text of bubble number `count`, counting from 1. Each text
     * send adds the user's bubble and a reply, so the n-th reply is bubble 2n.
     */
    private String lastReply(int count) {
        waitFor(count + " bubbles", () -> list.getAdapter().getCount() >= count);
        list.measure(0, 0);
        list.layout(0, 0, 360, 4000);
        View row = list.getAdapter().getView(count - 1, null, list);
        return ((TextView) row.findViewById(R.id.tvInput)).getText().toString();
    }

    /**
     * Picks the language and the mode radio buttons before typing, because the send button uses
     * whatever is checked at the time of the click.
     */
    private void send(View root, int lang, int mode, String text) {
        ((RadioButton) root.findViewById(lang)).setChecked(true);
        ((RadioButton) root.findViewById(mode)).setChecked(true);
        ((EditText) root.findViewById(R.id.edInput)).setText(text);
        click(root.findViewById(R.id.btSend));
    }

    /**
     * Covers all four pairs of language and mode with the speech keys, then translation through
     * the app's own server once the keys flag is cleared.
     */
    @Test
    public void translatorTextTranslatesAndChatsBothWays() {
        View root = open(R.id.llAI, "Translate");
        list = root.findViewById(R.id.lvContent);
        waitFor("speech keys", () -> main.m_MicroInitOK);
        send(root, R.id.rbEn, R.id.rbTranslate, "Good morning, my friend.");
        assertEquals("早上好，我的朋友。", lastReply(2));
        send(root, R.id.rbZH, R.id.rbTranslate, "我喜欢苹果");
        assertEquals("I like apple", lastReply(4));
        send(root, R.id.rbEn, R.id.rbChat, "Hello");
        assertEquals("Hello! I am XIAOYOU, nice to meet you.", lastReply(6));
        send(root, R.id.rbZH, R.id.rbChat, "苹果");
        assertEquals("我也喜欢苹果，它们是红色的。", lastReply(8));
        // without the speech keys the app's own server translates
        main.m_MicroInitOK = false;
        send(root, R.id.rbEn, R.id.rbTranslate, "thank you");
        assertEquals("谢谢你", lastReply(10));
        // answers speak: Microsoft text to speech, the server's downloaded audio, and the audio of its chat reply
        waitFor("answers spoken", () -> playedAny("[a-z0-9]{8}\\.mp3") && playedAny("r.*\\.wav") && playedAny("c.*\\.wav"));
    }

    /**
     * With a key the service rejects, the reply bubble must hold the app's fallback sentence
     * instead of an error or nothing.
     */
    @Test
    public void translatorSaysSoWhenTheTranslatorRefuses() {
        View root = open(R.id.llAI, "Translate");
        list = root.findViewById(R.id.lvContent);
        waitFor("speech keys", () -> main.m_MicroInitOK);
        main.m_Micro_DICTKey = "expired-key";
        send(root, R.id.rbEn, R.id.rbTranslate, "Good morning");
        assertEquals("不知道你在说什么。", lastReply(2));
    }

    /** The microphone hears espeak-ng saying the phrase (fetched from the backend), at the recorder's rate. */
    private void speakIntoMicrophone(String phrase) throws Exception {
        // Spaces become plus signs so the phrase can travel as a query parameter.
        InputStream in = new URL("https://app.service.example/v2/Ufiles2/speech?lang=en&text=" + phrase.replace(" ", "+")).openStream();
        byte[] wav = in.readAllBytes();
        in.close();
        ByteBuffer src = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the WAV header's sample-rate field, which sits at byte 24 in little-endian order.
        int srcRate = src.getInt(24);
        ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
            long pos;

            private short next() {
                // Resamples to the recorder's 16000 Hz by nearest index: with a 22050 Hz source,
                // output sample 1000 reads source sample 1000*22050/16000 = 1378, at byte 44 +
                // 2756 = 2800 after the 44-byte header.
                long i = 44 + 2 * (pos++ * srcRate / 16000);
                // Past the end of the data the microphone hears silence, so a long recording never
                // fails.
                return i + 1 < wav.length ? src.getShort((int) i) : 0;
            }

            @Override
            public int readInByteArray(byte[] a, int off, int n, boolean blocking) {
                for (int k = 0; k + 1 < n; k += 2) {
                    short s = next();
                    a[off + k] = (byte) s;
                    a[off + k + 1] = (byte) (s >> 8);
                }
                return n;
            }
        };
        ShadowAudioRecord.setSourceProvider(rec -> mic);
    }

    /**
     * Presses, keeps the main looper running every 20 ms of wall-clock time so the recording and
     * recognition can progress, then releases with an event time of `ms` after the press.
     */
    private void holdToSay(View bt, long ms) {
        long t = SystemClock.uptimeMillis();
        bt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        bt.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Switches the input to voice, plays the spoken phrase into the microphone, and expects the
     * same reply first through the speech services and then through the app's server.
     */
    @Test
    public void translatorVoiceIsHeardTranslatedAndSpoken() throws Exception {
        View root = open(R.id.llAI, "Translate");
        list = root.findViewById(R.id.lvContent);
        waitFor("speech keys", () -> main.m_MicroInitOK);
        ((RadioButton) root.findViewById(R.id.rbEn)).setChecked(true);
        click(root.findViewById(R.id.vInput));
        View say = root.findViewById(R.id.btSay);
        assertEquals(View.VISIBLE, say.getVisibility());
        speakIntoMicrophone("hello");
        holdToSay(say, 2500);
        // through Microsoft speech recognition, translation and speech
        assertEquals("你好", lastReply(2));
        // The spoken answer is recognised by a file name ending in `_out.wav`.
        waitFor("spoken answer", () -> playedAny(".*_out\\.wav"));
        // without the keys, through the app's server
        main.m_MicroInitOK = false;
        speakIntoMicrophone("hello");
        holdToSay(say, 2500);
        assertEquals("你好", lastReply(4));
    }

    /**
     * Plays the gallery and the crop app, returns a red square on white, expects a colour answer,
     * then opens the reply image, zooms, saves it, and copies a bubble's text.
     */
    @Test
    public void translatorPhotoIsAnnotatedViewedZoomedSavedAndCopied() throws Exception {
        View root = open(R.id.llAI, "Translate");
        list = root.findViewById(R.id.lvContent);
        ((RadioButton) root.findViewById(R.id.rbEn)).setChecked(true);
        // the gallery and the crop app are played here: a red square on white
        android.content.ComponentName crop = new android.content.ComponentName("com.example.crop", "com.example.crop.Crop");
        // A crop activity with a matching intent filter is registered so the app can resolve its
        // crop intent in the test.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(crop);
        android.content.IntentFilter filter = new android.content.IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(crop, filter);
        click(root.findViewById(R.id.vSend));
        // The chooser's cancel button is the one that picks the gallery.
        Dialog choose = waitForDialog(R.id.btCancel);
        click(choose.findViewById(R.id.btCancel)); // 0: gallery
        Intent pick = startedForResult(Intent.ACTION_PICK);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Runs the posted work so the app's result handling has started the crop step before it is
        // looked for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent cropIntent = startedForResult("com.android.camera.action.CROP");
        // The app chooses where the cropped image goes; the test writes its JPEG to that address.
        Uri out = cropIntent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int x = 20; x < 100; x++) for (int y = 5; y < 75; y++) photo.setPixel(x, y, Color.rgb(0xE5, 0x39, 0x35));
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        shadowOf(main).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
        assertEquals("红色 ", lastReply(3));
        // the annotated reply image opens full screen, zooms and saves
        ShadowDialog.reset();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Dialog viewer = waitForDialog(R.id.scale_image_view_pager);
        ViewPager pager = viewer.findViewById(R.id.scale_image_view_pager);
        // The counter shows which image is shown out of how many.
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.scale_image_count)).getText().toString());
        ZoomImageView zoom = findZoom(pager);
        assertNotNull(zoom);
        // The zoom view needs a size before a pinch can change its matrix.
        zoom.layout(0, 0, 360, 640);
        float before = scale(zoom);
        pinch(zoom);
        assertTrue(scale(zoom) > before * 1.2f);
        click(viewer.findViewById(R.id.scale_image_save));
        // Saving is checked by at least one insert into the content resolver.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().size() > 0);
        viewer.dismiss();
        // a long press copies the text of a bubble
        View row = list.getAdapter().getView(2, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 2, 2);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("红色 ", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("文本已复制。", ShadowToast.getTextOfLatestToast());
    }

    /** The next activity the app started for a result with this action (other apps' parts are played here). */
    private Intent startedForResult(String action) {
        for (org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(main).getNextStartedActivityForResult();
                i != null; i = shadowOf(main).getNextStartedActivityForResult()) {
            if (action.equals(i.intent.getAction())) return i.intent;
        }
        throw new AssertionError("no activity started for " + action);
    }

    /**
     * Returns the first page whose zoom view is on screen, else the first page's zoom view, or
     * null when the pager has no pages.
     */
    private static ZoomImageView findZoom(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.scale_image_view);
            if (v != null && v.isShown()) return (ZoomImageView) v;
        }
        return pager.getChildCount() > 0 ? (ZoomImageView) pager.getChildAt(0).findViewById(R.id.scale_image_view) : null;
    }

    /**
     * The horizontal scale entry of the image matrix, enough to compare zoom before and after.
     */
    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /**
     * Two fingers start 80 px apart around (180, 320) and spread by 24 px per step until they are
     * 320 px apart after 10 steps, four times the starting spread, with events 20 ms apart.
     */
    private static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            float d = 40 + step * 12;
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = 180 - d;
            pc[0].y = 320;
            pc[1].x = 180 + d;
            pc[1].y = 320;
            // The first two-finger event is a pointer-down for the second pointer, its index
            // packed into the action's pointer-index bits; the rest are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // A gesture has to begin with a one-finger down before the second finger can join.
            if (step == 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20L, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
