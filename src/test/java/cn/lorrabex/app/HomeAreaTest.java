/*
 * Drives the home screen's drawer items through real taps and waits: choosing a textbook, the app
 * market, sound settings, product information, system settings, and the update flows. Each test
 * starts at home, opens a screen with `fromDrawer`, which asserts the menu item is visible and
 * waits until the named fragment has a root view, then checks what that screen shows, stores or
 * starts. Downloads and APK fetches go to the backend with `fetch`, and system downloads are
 * driven by hand through the download shadow, so the update tests set status and sizes themselves
 * before sending the completion broadcast. Settings are read back from the "KCKSFiles"
 * preferences, and some tests rerun `app.onCreate` to stand for a new process.
 */
package cn.lorrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.BaseFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Drawer jobs of the home area: choose textbook, app market, sound settings, product info, system settings. */
@Config(shadows = AppTestBase.Downloads.class)
public class HomeAreaTest extends AppTestBase {

    /**
     * Waits until the activity's current fragment has this name and its root view exists, then
     * returns that fragment.
     */
    private static BaseFragment screen(MainActivity main, String name) {
        waitFor(name, () -> main.m_CurFragment != null && name.equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        return main.m_CurFragment;
    }

    /**
     * Fails at once if the item is hidden, because invoking a hidden item would still open the
     * screen and hide a menu bug.
     */
    private static BaseFragment fromDrawer(MainActivity main, int item, String name) {
        NavigationView nv = main.findViewById(R.id.nav_view);
        assertTrue("drawer item shown", nv.getMenu().findItem(item).isVisible());
        nv.getMenu().performIdentifierAction(item, 0);
        return screen(main, name);
    }

    /**
     * Depth-first search in child order; returns the first text view whose text equals the given
     * string, or null.
     */
    private static TextView withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Reads the whole response body; an error status makes `getInputStream` throw, which fails the
     * test.
     */
    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A ZIP file, and so an APK, begins with the letters P and K; five bytes or more are required.
     */
    private static boolean isZip(byte[] b) {
        return b.length > 4 && b[0] == 'P' && b[1] == 'K';
    }

    /**
     * All text in the dialog's window, joined by `textOf`.
     */
    private static String shownText(Dialog d) {
        return textOf(d.getWindow().getDecorView());
    }

    /** Text of a dialog that opens after the given one. */
    private static Dialog nextDialog(Dialog before, String contains) {
        waitFor("dialog with " + contains, () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing() && shownText(ShadowDialog.getLatestDialog()).contains(contains));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * After the choice, the app must restart on the new book: the advert screen, then a new main
     * activity showing the book's units, title and grade.
     */
    @Test
    public void choosingATextbookRestartsTheAppOnIt() {
        MainActivity main = startToHome();
        // Opening product info while no book is chosen must not fail.
        fromDrawer(main, R.id.menu_productinfo, "ProductInfo"); // with no book yet: no cover to show
        BaseFragment f = fromDrawer(main, R.id.menu_selectbook, "SelectBook");
        TabLayout tabs = f.vroot.findViewById(R.id.tlTitle);
        waitFor("type tabs", () -> tabs.getTabCount() == 2);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Selects the tab by its title rather than by its position.
            if ("人教版".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        LinearLayout names = f.vroot.findViewById(R.id.llBase);
        assertNotNull(withText(names, "PEP"));
        click(withText(names, "新起点"));
        GridView grid = f.vroot.findViewById(R.id.gvBooks);
        // Waits for one edition in the grid and its cover written to the app cache.
        waitFor("the name's editions", () -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1
                && new File(MainApp.m_Datapath, "app/book_4.png").length() > 0);
        View cell = grid.getChildAt(0);
        assertEquals("新起点小学英语 一年级上册", ((TextView) cell.findViewById(R.id.tvBook)).getText().toString());
        assertEquals("￥16.00元", ((TextView) cell.findViewById(R.id.tvPrice)).getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.ivBook)).getDrawable());

        grid.performItemClick(cell, 0, 0);
        Dialog confirm = waitForDialog(R.id.btOK);
        assertTrue(shownText(confirm).contains("新起点小学英语，一年级上册"));
        click(confirm.findViewById(R.id.btOK));
        // Confirming restarts the app: the advert activity starts first, then a new main activity.
        launchStarted(Advert.class);
        MainActivity again = launchStarted(MainActivity.class);
        BaseFragment home = screen(again, "HOME");
        GridView units = home.vroot.findViewById(R.id.gvFunctions);
        waitFor("the book's units", () -> units.getAdapter().getCount() == 2);
        // The stored current book id matches the edition whose cover was cached as book_4.png.
        assertEquals(4, app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).getInt("CurBook", 0));
        assertEquals("新起点小学英语", ((TextView) again.findViewById(R.id.tvBarTitle)).getText().toString());
        String shown = textOf(again.getWindow().getDecorView());
        assertTrue(shown, shown.contains("School") && shown.contains("一年级上册"));
    }

    /** A user of the seed data who has logged in often enough for the market (core/users.json). */
    private MainActivity startAsFrequentUser() {
        // Writes the user id before `app.onCreate` runs again, so the application loads that user
        // before home starts.
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("UserID", 10001).commit();
        app.onCreate();
        return startToHome();
    }

    /**
     * Checks the first market row: screenshots, the browser, local and market buttons, and the QR
     * code, which must decode to a signed download that serves a ZIP.
     */
    @Test
    public void appMarketShowsAppsWithScreenshotsButtonsAndDownloadCode() throws Exception {
        MainActivity main = startAsFrequentUser();
        BaseFragment f = fromDrawer(main, R.id.menu_market, "AppMarket");
        ListView list = f.vroot.findViewById(R.id.lvApps);
        // The list is ready once the wait window is gone and both rows exist.
        waitFor("apps and screenshots", () -> f.pop_WaitWindow == null && list.getChildCount() == 2);
        assertTrue(new File(MainApp.m_Datapath, "app/reader_2.png").length() > 0);
        View row = list.getChildAt(0);
        assertEquals("英语儿歌", ((TextView) row.findViewById(R.id.tvAppTitle)).getText().toString());
        ViewPager shots = row.findViewById(R.id.vpAppImg);
        assertEquals(2, shots.getAdapter().getCount());
        assertNotNull(((ImageView) shots.getChildAt(0)).getDrawable());

        click(row.findViewById(R.id.btBrowser));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(new String(fetch(browser.getDataString()), StandardCharsets.UTF_8).contains("英语儿歌"));
        click(row.findViewById(R.id.btLocal));
        assertTrue(isZip(fetch(shadowOf(app).getNextStartedActivity().getDataString())));
        click(row.findViewById(R.id.btMarket));
        assertEquals("market://details?id=cn.lorrabex.app", shadowOf(app).getNextStartedActivity().getDataString());

        TextView code = row.findViewById(R.id.tvQcode);
        assertEquals("扫码下载（点击放大）", code.getText().toString());
        // The QR image is the bottom compound drawable of the code label.
        Bitmap qr = ((BitmapDrawable) code.getCompoundDrawables()[3]).getBitmap();
        Bitmap onWhite = Bitmap.createBitmap(qr.getWidth(), qr.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(onWhite);
        // Transparent pixels read out as zero, which is black, so the code is drawn over white
        // first.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(qr, 0, 0, null);
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        onWhite.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // read as the rendered code it is: the search for finder patterns is misled by the logo in a few codes out of a hundred
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(url, url.startsWith("https://app.appserver.example/v2/Ufiles/download?") && url.contains("signal="));
        assertTrue(isZip(fetch(url)));
    }

    @Test
    public void appMarketListsARowWithAnUnnamedScreenshotAndSaysWhenNoAppOpensALink() {
        MainActivity main = startAsFrequentUser();
        BaseFragment f = fromDrawer(main, R.id.menu_market, "AppMarket");
        ListView list = f.vroot.findViewById(R.id.lvApps);
        // the reader's row gives three screenshot addresses but names only two files
        waitFor("apps and screenshots", () -> f.pop_WaitWindow == null && list.getChildCount() == 2);
        View reader = list.getChildAt(1);
        assertEquals("绘本阅读", ((TextView) reader.findViewById(R.id.tvAppTitle)).getText().toString());
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.vpAppImg)).getAdapter().getCount());

        // a phone with no browser
        shadowOf(app).clearNextStartedActivities();
        // With activity checking on, starting an intent that nothing resolves throws, as on a
        // phone without a browser.
        shadowOf(app).checkActivities(true);
        click(reader.findViewById(R.id.btLocal));
        assertEquals("您的手机没有可以打开此链接的应用", ShadowToast.getTextOfLatestToast());
        click(reader.findViewById(R.id.btBrowser));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Checking is turned off again once the no-browser case has been checked.
        shadowOf(app).checkActivities(false);
    }

    /**
     * Settings changed on the sound screen must reach the preferences and come back after a
     * restart, both into the user object and onto the switches and bars.
     */
    @Test
    public void soundSettingsAreSavedAndReadBack() throws Exception {
        MainActivity main = startToHome();
        BaseFragment sys = fromDrawer(main, R.id.menu_sysinfo, "SYSInfo");
        // The click-sound player is private to the base activity, so it is read by reflection.
        Field player = BaseActivity.class.getDeclaredField("m_PlayerClick");
        player.setAccessible(true);
        MediaPlayer clickPlayer = (MediaPlayer) player.get(main);
        click(sys.vroot.findViewById(R.id.llSoundSetting));
        // Tapping the entry while sound is on must start the click player.
        assertTrue("a tap clicks while sound is on", clickPlayer.isPlaying());
        BaseFragment f = screen(main, "SoundSetting");
        Switch sound = f.vroot.findViewById(R.id.swSound);
        Switch letters = f.vroot.findViewById(R.id.swLetterSound);
        Switch auto = f.vroot.findViewById(R.id.swAutonext);
        assertTrue(sound.isChecked());
        boolean letterWas = letters.isChecked(), autoWas = auto.isChecked();
        click(sound);
        click(letters);
        click(auto);
        ((SeekBar) f.vroot.findViewById(R.id.sbInterval)).setProgress(5);
        ((SeekBar) f.vroot.findViewById(R.id.sbRepeat)).setProgress(2);
        // The interval bar shows its progress in seconds.
        assertEquals("读音间隔：5秒", ((TextView) f.vroot.findViewById(R.id.tvInterval)).getText().toString());
        // The repeat bar shows progress plus one: progress 2 shows and stores 3.
        assertEquals("重复次数：3次", ((TextView) f.vroot.findViewById(R.id.tvRepeat)).getText().toString());

        // effect sounds stay silent now: the click player is not started by a tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(letters);
        assertFalse(clickPlayer.isPlaying());

        SharedPreferences sp = app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        assertFalse(sp.getBoolean("OpenAudio", true));
        assertEquals(5, sp.getInt("AutoNextInterval", 0));
        assertEquals(3, sp.getInt("AutoNextRepeat", 0));

        app.onCreate(); // the next start of the process
        assertFalse(MainApp.m_User.m_openAudio);
        // The letter switch was tapped once before and once after, so it ends where it began.
        assertEquals(letterWas, MainApp.m_User.m_letterSound); // switched twice
        assertEquals(!autoWas, MainApp.m_User.m_autoNext);
        // A new home after the reload must show the stored values.
        MainActivity next = startToHome();
        click(fromDrawer(next, R.id.menu_sysinfo, "SYSInfo").vroot.findViewById(R.id.llSoundSetting));
        BaseFragment again = screen(next, "SoundSetting");
        assertFalse(((Switch) again.vroot.findViewById(R.id.swSound)).isChecked());
        assertEquals(5, ((SeekBar) again.vroot.findViewById(R.id.sbInterval)).getProgress());
        assertEquals("重复次数：3次", ((TextView) again.vroot.findViewById(R.id.tvRepeat)).getText().toString());
    }

    @Test
    public void productInfoOpensTheTextsAndShares() {
        MainActivity main = startToHome();
        BaseFragment f = fromDrawer(main, R.id.menu_productinfo, "ProductInfo");
        String shown = textOf(f.vroot);
        assertTrue(shown, shown.contains("版本：1.0.1(10000100)")
                && shown.contains("用户ID：D" + MainApp.m_User.m_UserID + "-B" + MainApp.m_Book.m_BookID));
        View policy = f.vroot.findViewById(R.id.tvPolicy_1);
        // The policy links stay hidden until their entry is tapped.
        assertEquals(View.GONE, policy.getVisibility());
        click(f.vroot.findViewById(R.id.llPolicy));
        assertEquals(View.VISIBLE, policy.getVisibility());
        // Each text is checked through `nextDialog` against the dialog before it, so every tap has
        // to open a new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        click(policy);
        last = nextDialog(last, "我们只收集提供服务所必需的信息");
        last.dismiss();
        click(f.vroot.findViewById(R.id.tvPolicy_2));
        last = nextDialog(last, "监护人");
        last.dismiss();
        click(f.vroot.findViewById(R.id.llLicense));
        nextDialog(last, "欢迎使用本应用").dismiss();

        // Cleared first, so a value starting with "Share" can only come from this tap.
        MainApp.m_User.m_WXstate = "";
        click(f.vroot.findViewById(R.id.llRecommend));
        assertTrue(MainApp.m_User.m_WXstate.startsWith("Share"));
    }

    @Test
    public void systemInfoClearsCacheFindsUserLogsOutAndExits() throws Exception {
        MainActivity main = startToHome();
        BaseFragment f = fromDrawer(main, R.id.menu_sysinfo, "SYSInfo");
        File[] cache = {new File(MainApp.m_Datapath, "app"), new File(MainApp.m_Datapath, "book" + MainApp.m_Book.m_BookID),
                new File(MainApp.m_Datapath, "dicttemp"), new File(MainApp.m_Datapath, "videocache")};
        // Each cache folder gets a 1000-byte file, so clearing has real content to remove.
        for (File dir : cache) {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "x.bin"))) {
                out.write(new byte[1000]);
            }
        }
        click(f.vroot.findViewById(R.id.llClearCache));
        click(waitForDialog(R.id.btOK).findViewById(R.id.btOK));
        for (File dir : cache) {
            // The folders themselves must be gone, not just emptied.
            assertFalse(dir + " cleared", dir.exists());
        }

        Dialog last = ShadowDialog.getLatestDialog();
        click(f.vroot.findViewById(R.id.llFindBackUser));
        Dialog login = nextDialog(last, "请选择您购买课本时使用的支付方式登录");
        assertNotNull(login.findViewById(R.id.rgLogintype));
        login.dismiss();

        SharedPreferences sp = app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        // Makes sure there is a logged-in user, so the empty preferences after logout prove that
        // they were cleared.
        assertTrue(sp.getInt("UserID", 0) > 0);
        click(f.vroot.findViewById(R.id.llLogout));
        click(waitForDialog(R.id.btOK).findViewById(R.id.btOK));
        assertTrue(sp.getAll().isEmpty());
        // The exit comes after posted work runs, so the main looper is advanced one second inside
        // `expectExit`.
        expectExit(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
    }

    @Test
    public void exitEndsTheApp() {
        MainActivity main = startToHome();
        BaseFragment f = fromDrawer(main, R.id.menu_sysinfo, "SYSInfo");
        expectExit(() -> f.vroot.findViewById(R.id.llExit).performClick());
    }

    @Test
    public void updateDownloadsTheNewestVersionAndInstallsIt() throws Exception {
        MainActivity main = startToHome();
        BaseFragment f = fromDrawer(main, R.id.menu_sysinfo, "SYSInfo");
        long id = updateEnqueued(f);
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(downloads().getRequest(id));
        TextView progress = f.vroot.findViewById(R.id.tvProgress);

        // the system downloads it: size unknown first, then the whole file
        row.setStatus(DownloadManager.STATUS_RUNNING);
        // A total of -1 means the size is unknown; the progress label must show 0% instead of
        // dividing by it.
        row.setTotalSize(-1);
        row.setBytesSoFar(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("进度：0%", progress.getText().toString());
        // The APK is fetched from the request's address and written to its destination, as the
        // system would.
        byte[] apk = fetch(row.getUri().toString());
        assertTrue(isZip(apk));
        File target = new File(row.getDestination().getPath());
        // The download must land in the app's external downloads folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), target.getParentFile());
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(apk);
        }
        row.setTotalSize(apk.length);
        row.setBytesSoFar(apk.length);
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The progress poll runs on the main looper, so 300 ms are advanced for it to show 100%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("进度：100%", progress.getText().toString());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries the file through the app's file provider, not a plain file
        // address.
        assertEquals("cn.lorrabex.app.fileProvider", install.getData().getAuthority());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after the installer starts, the app kills its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // a static of Robolectric
    }

    /**
     * The download service's shadow, which is this class's `Downloads` from the config.
     */
    private Downloads downloads() {
        return Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** With the install right, 检查更新 and its confirmation enqueue the update: the download's id. */
    private long updateEnqueued(BaseFragment f) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(f.vroot.findViewById(R.id.llUpdate));
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("download enqueued", () -> downloads().getRequestCount() == 1);
        long id = 0;
        while (downloads().getRequest(id) == null) id++;
        return id;
    }

    /**
     * Without the install right, the app asks for it, explains when refused, opens the
     * unknown-sources settings, and enqueues the download once the right is granted there.
     */
    @Test
    public void updateWithoutInstallRightGoesThroughTheSettingsScreen() {
        MainActivity main = startToHome();
        BaseFragment f = fromDrawer(main, R.id.menu_sysinfo, "SYSInfo");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        click(f.vroot.findViewById(R.id.llUpdate));
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // the system refuses REQUEST_INSTALL_PACKAGES as a runtime permission
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 is the code the app's permission handler expects for the install right.
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog why = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(why.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The right is granted before the settings screen returns, as the user would grant it
        // there.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitFor("download enqueued", () -> downloads().getRequestCount() == 1);
    }

    @Test
    public void updateFinishedWithoutInstallRightIsInstalledOnceTheRightIsGiven() throws Exception {
        MainActivity main = startToHome();
        BaseFragment f = fromDrawer(main, R.id.menu_sysinfo, "SYSInfo");
        long id = updateEnqueued(f);
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(downloads().getRequest(id));
        byte[] apk = fetch(row.getUri().toString());
        try (FileOutputStream out = new FileOutputStream(new File(row.getDestination().getPath()))) {
            out.write(apk);
        }
        row.setTotalSize(apk.length);
        row.setBytesSoFar(apk.length);
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the right is turned off in the system settings while the file downloads
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor("install right asked", () -> shadowOf(main).getLastRequestedPermission() != null);
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES},
                new int[] {PackageManager.PERMISSION_DENIED});
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The queue is cleared so that the next started activity can only be the installer.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // the finished file is installed, not downloaded again
        waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        // Still one request: the finished file was reused.
        assertEquals(1, downloads().getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // a static of Robolectric
    }

    @Test
    public void browserUpdateOpensTheSignedDownload() throws Exception {
        MainActivity main = startToHome();
        BaseFragment f = fromDrawer(main, R.id.menu_sysinfo, "SYSInfo");
        click(f.vroot.findViewById(R.id.llUpdate));
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(choice.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertTrue(browser.getDataString().startsWith("https://app.kids-media.example/Ufiles/downloadmax?"));
        assertTrue(isZip(fetch(browser.getDataString())));
    }
}
