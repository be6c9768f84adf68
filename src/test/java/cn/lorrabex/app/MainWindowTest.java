/*
 * Robolectric tests that drive the main activity, the splash and the ad screen through real views
 * and the main looper, then check dialogs, toasts, started intents and the shared MainApp state.
 * Most tests start from the base class's startToHome, and some simulate a later process start with
 * restart(), which reruns the application's onCreate and clears per-process ad state. The private
 * helpers at the end find views (the navigation button, the toolbar action item, the banner in
 * view), step or advance the main looper, and draw frames so slide and scroll animations move on.
 * The download tests play the system's part by editing the shadow request's size, bytes and
 * status, and by writing the file where the request points.
 */
package cn.lorrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.PagerIndicator;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The main window: drawer, toolbar item, back key, purchase prompt, update at start, splash and banner ads. */
public class MainWindowTest extends AppTestBase {

    /** UserInfo is one object for the whole test JVM; a new process starts with no ads in it. */
    @Before
    public void freshProcessState() {
        // Nulling the ad list before each test, and in restart(), makes every start behave like a
        // new process; otherwise ads fetched by an earlier test would remain in the static user
        // object.
        MainApp.m_User.advList = null;
    }

    // ---- job 1: drawer ----

    @Test
    public void drawerShowsIdAndQrCodeAndSharesThroughWeChat() {
        MainActivity main = startToHome();
        closeDialogs();
        NavigationView nav = openDrawer(main);
        TextView id = nav.getHeaderView(0).findViewById(R.id.tvUserID);
        // The label joins the user ID and the book ID; the expected text is built from the live
        // MainApp values, so the test does not depend on which IDs the login assigned.
        assertEquals("ID：D" + MainApp.m_User.m_UserID + "-B" + MainApp.m_Book.m_BookID, id.getText().toString());
        TextView qr = nav.findViewById(R.id.tvQcode);
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 3 is
        // the image drawn below the text.
        Drawable code = qr.getCompoundDrawables()[3];
        assertNotNull("QR code under the text", code);
        assertTrue(qr.getText().toString().startsWith("扫码下载本App"));
        // refreshed on each opening
        closeDrawer(main);
        // The book ID is changed while the drawer is closed, so the next assertion only passes if
        // the header is rebuilt when the drawer opens, not only at start.
        MainApp.m_Book.m_BookID = 2; // as after a change of book
        openDrawer(main);
        assertEquals("ID：D" + MainApp.m_User.m_UserID + "-B2", id.getText().toString());
        // the tap builds the share request and hands it to the SDK (no WeChat app here: nothing opens)
        MainApp.m_User.m_WXstate = null;
        click(qr);
        // The state must be "Share" followed by eight digits or lowercase letters; the value is
        // also passed as the message, so a mismatch prints what was produced.
        assertTrue(MainApp.m_User.m_WXstate, MainApp.m_User.m_WXstate.matches("Share[0-9a-z]{8}"));
        assertFalse(main.isFinishing());
    }

    // ---- job 2: toolbar item ----

    @Test
    public void toolbarItemBuysWhileNotActivatedExitsOnHomeAndGoesHomeElsewhere() {
        MainActivity main = startToHome();
        closeDialogs();
        // Before activation the toolbar item is titled as the buy entry, and tapping it opens the
        // dialog that has the book-choice button.
        assertEquals("购买", main.m_itemback.getTitle().toString());
        click(menuButton(main));
        assertNotNull(waitForDialog(R.id.btSelectBook));
        closeDialogs();

        // Under a review version the same item is the exit entry on home and the home entry on
        // other screens, and its title switches back once home is shown again.
        MainActivity review = restartInReview();
        closeDialogs();
        assertEquals("退出", review.m_itemback.getTitle().toString());
        openDrawer(review);
        clickDrawerItem(review, R.id.menu_contactus);
        waitFor("contact screen", () -> "ContactUs".equals(review.m_CurFragment.m_name));
        assertEquals("首页", review.m_itemback.getTitle().toString());
        click(menuButton(review));
        waitFor("home again", () -> "HOME".equals(review.m_CurFragment.m_name));
        assertEquals("退出", review.m_itemback.getTitle().toString());
        click(menuButton(review));
        Dialog exit = waitForDialog(R.id.btOK);
        assertTrue(textOf(exit.getWindow().getDecorView()).contains("确定要退出吗？"));
        // The confirmation's OK click is run inside expectExit because confirming ends the app.
        expectExit(() -> exit.findViewById(R.id.btOK).performClick());
    }

    // ---- job 3: back key ----

    @Test
    public void backOnHomeCountsThenHintsThenAsksAndElsewhereGoesUp() {
        MainActivity main = startToHome();
        closeDialogs();
        // Resetting the recorded toasts makes getLatestToast reflect only the presses below.
        ShadowToast.reset();
        // Three presses on home: the first only counts, the second shows a hint toast, and the
        // third opens the exit dialog, which only asks, so the activity is not finishing.
        back(main);
        assertNull("first press only counts", ShadowToast.getLatestToast());
        assertFalse(exitDialogShown());
        back(main);
        assertEquals("再按一次返回键将退出程序。", ShadowToast.getTextOfLatestToast());
        assertFalse(exitDialogShown());
        back(main);
        assertTrue(exitDialogShown());
        assertFalse(main.isFinishing());
        closeDialogs();

        // Away from home, Back goes up to home instead of counting towards exit.
        openDrawer(main);
        clickDrawerItem(main, R.id.menu_contactus);
        waitFor("contact screen", () -> "ContactUs".equals(main.m_CurFragment.m_name));
        back(main);
        waitFor("back home", () -> "HOME".equals(main.m_CurFragment.m_name));
    }

    @Test
    public void waitPopupSwallowsBackAndTouches() {
        MainActivity main = startToHome();
        closeDialogs();
        // Tapping the favourites tile navigates to the list screen, which shows a wait popup while
        // its list is loading.
        main.findViewById(R.id.llFavorite).performClick();
        // the main thread, task by task, until the favourites screen waits for its list (its reply is not run yet)
        for (int i = 0; i < 1000 && !("FavoriteList".equals(main.m_CurFragment.m_name)
                && main.m_CurFragment.pop_WaitWindow != null); i++) {
            // Single tasks are run rather than idle(), which would also run the list's reply and
            // close the popup before it can be checked; the 1000 bound caps the loop.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PopupWindow wait = main.m_CurFragment.pop_WaitWindow;
        assertTrue(wait.isShowing());
        View title = main.findViewById(R.id.llBarTitle);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        // The touch lands one pixel inside the title bar's top-left corner in window coordinates;
        // false means nothing handled it, and onKeyDown returning true means Back was consumed
        // with the screen unchanged.
        long t = SystemClock.uptimeMillis();
        assertFalse("touch swallowed", main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0)));
        assertTrue("Back swallowed", main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("FavoriteList", main.m_CurFragment.m_name);
        // the reply closes the popup; then Back works again
        waitFor("the list's reply", () -> !wait.isShowing());
        back(main);
        waitFor("home", () -> "HOME".equals(main.m_CurFragment.m_name));
    }

    // ---- job 4: purchase prompt ----

    @Test
    public void purchasePromptAtStartFromBuyAndOnLockedContentLeadsToBookChoice() {
        MainActivity main = startToHome();
        // At the very first start no book is chosen, so the prompt asks for a book and its buy
        // button is gone.
        Dialog first = waitForDialog(R.id.btSelectBook);
        assertEquals("请选择课本", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.btBuy).getVisibility());
        click(first.findViewById(R.id.btClose));
        // a unit tile while no book is chosen
        GridView grid = main.findViewById(R.id.gvFunctions);
        waitFor("unit tiles", () -> grid.getAdapter().getCount() > 0);
        // Clearing the recorded dialogs leaves only those opened by the tile click below.
        ShadowDialog.reset();
        // performItemClick needs a view, so one is built from the adapter for position 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        Dialog locked = waitForDialog(R.id.btSelectBook);
        click(locked.findViewById(R.id.btSelectBook));
        waitFor("book choice", () -> main.m_navController.getCurrentDestination().getId() == R.id.id_selectBook);
    }

    @Test
    public void purchasePromptForAChosenBookLeadsToBuying() {
        // A chosen book is stored before the activity starts; commit() writes it synchronously, so
        // the value is already saved when startup reads it.
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", 1).commit();
        MainActivity main = startToHome();
        Dialog prompt = waitForDialog(R.id.btBuy);
        assertEquals("激活课本", ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(textOf(prompt.getWindow().getDecorView()).contains(MainApp.m_Book.m_BookName));
        click(prompt.findViewById(R.id.btBuy));
        waitFor("purchase page", () -> main.m_navController.getCurrentDestination().getId() == R.id.id_goBuy);
    }

    @Test
    public void nagPromptEveryThirdSearchAndNeverInReview() {
        // Six searches give two prompts, one on each third use (uses 3 and 6); in review mode none
        // appear.
        assertEquals(2, promptsInSixSearches(startToHome()));
        assertEquals(0, promptsInSixSearches(restartInReview()));
    }

    // ---- job 5: update at start ----

    @Test
    @Config(shadows = Downloads.class)
    public void optionalUpdateDownloadsShowsProgressAndInstallsAfterPermission() throws Exception {
        // Version 100000 gets an optional update, so the dialog offers to postpone rather than
        // exit.
        SplashActivity splash = splashUntilLogin("100000");
        Dialog upd = waitForDialog(R.id.btUpdate);
        assertTrue(((TextView) upd.findViewById(R.id.tvContent)).getText().toString().contains("新增查找歌曲"));
        assertEquals("以后再说", ((TextView) upd.findViewById(R.id.btCancel)).getText().toString());
        click(upd.findViewById(R.id.btUpdate));

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Pressing update must queue exactly one request, and onlyDownloadId reads its id back.
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = onlyDownloadId(dm);
        ShadowDownloadManager.ShadowRequest req = Shadow.extract(shadowOf(dm).getRequest(id));
        Uri src = req.getUri();
        assertEquals("/v2/Ufiles/download", src.getPath());
        assertEquals("97", src.getQueryParameter("funcid"));
        // The request targets the download endpoint with function 97 and names the apk file to
        // fetch.
        assertEquals("app-100001.apk", src.getQueryParameter("filename"));
        TextView progress = splash.findViewById(R.id.tvProgress);
        ProgressBar bar = splash.findViewById(R.id.dlProgress);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // the system's part: size unknown, then half, then the whole file where the request points
        req.setTotalSize(-1);
        req.setStatus(DownloadManager.STATUS_RUNNING);
        idleFor(300);
        assertEquals("进度：0%", progress.getText().toString());
        byte[] apk;
        // The apk is fetched from the request's own URL, so the size and bytes used below are
        // those of the real file.
        try (InputStream in = new URL(src.toString()).openStream()) {
            apk = in.readAllBytes();
        }
        assertTrue(apk.length > 0);
        req.setTotalSize(apk.length);
        req.setBytesSoFar(apk.length / 2);
        idleFor(300);
        // The expected percentage uses the same integer steps, e.g. a length of 1001 gives 500 *
        // 100 / 1001 = 49.
        assertEquals("进度：" + (apk.length / 2 * 100 / apk.length) + "%", progress.getText().toString());
        // The whole file is written to the request's destination, as the system would, so the
        // install step has something to read.
        File dest = new File(req.getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(apk);
        }
        req.setBytesSoFar(apk.length);
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idleFor(300);
        assertEquals("进度：100%", progress.getText().toString());
        // Installing is disallowed before the completion broadcast so that the app has to take the
        // permission route.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();

        // installing is not allowed yet: the app asks for it first
        AndroidOPermissionActivity perm = launchStarted(AndroidOPermissionActivity.class);
        Intent settings = shadowOf(perm).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(perm).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is passed as a content URI from the app's FileProvider with a read grant,
        // because recent Android versions reject file URIs passed to another app.
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.lorrabex.app.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading all bytes through the content resolver shows that the URI resolves to the very
        // file written above.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals(apk.length, in.readAllBytes().length);
        }
        // Once the installer has been handed the file, the progress bar is hidden and, about a
        // second later, the app kills its own process.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        idleFor(1100);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    @Config(shadows = Downloads.class)
    public void failedUpdateDownloadSaysSo() {
        SplashActivity splash = splashUntilLogin("100000");
        Dialog upd = waitForDialog(R.id.btUpdate);
        click(upd.findViewById(R.id.btUpdate));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest req = Shadow.extract(shadowOf(dm).getRequest(onlyDownloadId(dm)));
        // 300 of 1000 bytes gives 300 * 100 / 1000 = 30%.
        req.setTotalSize(1000);
        req.setBytesSoFar(300);
        req.setStatus(DownloadManager.STATUS_RUNNING);
        idleFor(300);
        TextView progress = splash.findViewById(R.id.tvProgress);
        assertEquals("进度：30%", progress.getText().toString());
        // the system gives the download up
        req.setStatus(DownloadManager.STATUS_FAILED);
        idleFor(300);
        assertEquals("下载失败", progress.getText().toString());
    }

    @Test
    public void decliningAForcedUpdateEndsTheSplash() {
        // Version 99999 must update, so the dialog's cancel button reads as exit and ends the
        // splash.
        SplashActivity splash = splashUntilLogin("99999");
        Dialog upd = waitForDialog(R.id.btUpdate);
        assertEquals("退出", ((TextView) upd.findViewById(R.id.btCancel)).getText().toString());
        click(upd.findViewById(R.id.btCancel));
        assertTrue(splash.isFinishing());
        // Even after 3.5 seconds nothing is started, so declining stops the whole start.
        idleFor(3500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void decliningAnOptionalUpdateGoesOn() {
        splashUntilLogin("100000");
        Dialog upd = waitForDialog(R.id.btUpdate);
        click(upd.findViewById(R.id.btCancel));
        // After an optional update is declined, the start goes on: first the ad screen, then the
        // main activity.
        launchStarted(Advert.class);
        MainActivity main = launchStarted(MainActivity.class);
        waitFor("home", () -> main.m_CurFragment != null && "HOME".equals(main.m_CurFragment.m_name));
    }

    // ---- job 6: splash and banner ads ----

    @Test
    public void adsAreFetchedThenShownOnSplashAndAsScrollingBanners() {
        // The first start fetches the ads into the advs folder; each of the four files must be
        // non-empty.
        MainActivity first = startToHome();
        File advs = new File(MainApp.m_Datapath, "advs");
        for (String f : new String[]{"adv_splash.png", "adv_splash.gif", "banner_1.png", "banner_2.png"}) {
            assertTrue(f, new File(advs, f).length() > 0);
        }
        // a new user gets no splash ad; banners show but do not react before LogTimes logins
        ViewPager pager = first.findViewById(R.id.vpBanner);
        // Two banners show at once, but a tap opens nothing until the user has logged in LogTimes
        // times.
        assertEquals(2, pager.getAdapter().getCount());
        click(currentBanner(pager));
        assertNull(nextView());

        // With two restarts this is the third start, and now the splash passes hasadv=1 to the ad
        // screen and finishes.
        restart();
        startToHome();
        restart();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("Advert started", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(1, shadowOf(app).peekNextStartedActivity().getIntExtra("hasadv", 0));
        assertTrue(splash.isFinishing());
        Advert advert = launchStarted(Advert.class);
        ImageView ad = advert.findViewById(R.id.ivAdvert);
        assertNotNull(ad.getDrawable());
        click(ad);
        // Tapping the splash ad opens its link; nothing else starts yet, because the ad stays on
        // screen for AdvTime seconds.
        assertEquals("https://ads.example/spring", nextView().getDataString());
        assertNull("the ad shows for AdvTime seconds", shadowOf(app).peekNextStartedActivity());
        MainActivity main = launchStarted(MainActivity.class);
        waitFor("home", () -> main.m_CurFragment != null && "HOME".equals(main.m_CurFragment.m_name));
        closeDialogs();
        ViewPager banners = main.findViewById(R.id.vpBanner);
        PagerIndicator dots = main.findViewById(R.id.piBanner);
        assertEquals(0, banners.getCurrentItem());
        // The banners advance by themselves about every five seconds; frames are drawn until the
        // scroll settles, and the white dot of the indicator must have moved right.
        float before = whiteDotX(dots);
        idleFor(5100);
        assertEquals(1, banners.getCurrentItem());
        framesUntil(main, "second banner in view", () -> banners.getScrollX() == banners.getWidth());
        assertTrue(whiteDotX(dots) > before);
        idleFor(5100);
        // From the last banner the next step wraps to the first.
        assertEquals(0, banners.getCurrentItem());
        framesUntil(main, "first banner in view", () -> banners.getScrollX() == 0);
        click(currentBanner(banners));
        assertEquals("https://ads.example/reading", nextView().getDataString());
        idleFor(5100);
        framesUntil(main, "second banner in view", () -> banners.getScrollX() == banners.getWidth());
        click(currentBanner(banners));
        // A banner that carries a package name opens the in-app market with that package as the
        // argument, and the list ends with one row.
        waitFor("market on the banner's app", () -> "AppMarket".equals(main.m_CurFragment.m_name));
        assertEquals("cn.example.reader", main.m_CurFragment.getArguments().getString("packagename"));
        waitFor("only the banner's app listed", () -> main.m_CurFragment.vroot != null && main.m_CurFragment.pop_WaitWindow == null
                && ((ListView) main.m_CurFragment.vroot.findViewById(R.id.lvApps)).getChildCount() == 1);
    }

    @Test
    public void reviewModeHidesBuyingMarketAndSharing() {
        // In review mode the activation and market items are hidden, book choice stays visible,
        // and the QR text has no click listener.
        MainActivity main = restartInReview();
        closeDialogs();
        NavigationView nav = openDrawer(main);
        Menu menu = nav.getMenu();
        assertFalse(menu.findItem(R.id.menu_activateuse).isVisible());
        assertFalse(menu.findItem(R.id.menu_market).isVisible());
        assertTrue(menu.findItem(R.id.menu_selectbook).isVisible());
        assertFalse(nav.findViewById(R.id.tvQcode).hasOnClickListeners());
        // banners do not react in review mode, even after enough logins
        ViewPager pager = main.findViewById(R.id.vpBanner);
        click(currentBanner(pager));
        assertNull(nextView());
    }

    @Test
    public void marketItemWaitsForEnoughLogins() {
        MainActivity main = startToHome();
        closeDialogs();
        NavigationView nav = openDrawer(main);
        // At the first start the login count is below the LogTimes parameter, so the market item
        // is hidden while activation and sharing are offered.
        assertTrue(MainApp.m_User.Logintimes < Integer.parseInt(MainApp.m_User.paraList.get("LogTimes")));
        assertFalse(nav.getMenu().findItem(R.id.menu_market).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.menu_activateuse).isVisible());
        assertTrue(nav.findViewById(R.id.tvQcode).hasOnClickListeners());
        restart();
        startToHome();
        restart();
        // The third start has enough logins, and the market item shows.
        MainActivity third = startToHome();
        assertTrue(openDrawer(third).getMenu().findItem(R.id.menu_market).isVisible());
    }

    @Test
    public void backCounterStartsAgainAfterLeavingHome() {
        // Two presses on home bring the counter to the hint; leaving home and coming back must
        // reset it, so a single press does not ask to exit.
        MainActivity main = startToHome();
        closeDialogs();
        back(main);
        back(main);
        openDrawer(main);
        clickDrawerItem(main, R.id.menu_contactus);
        waitFor("contact screen", () -> "ContactUs".equals(main.m_CurFragment.m_name));
        back(main);
        waitFor("home", () -> "HOME".equals(main.m_CurFragment.m_name));
        back(main);
        assertFalse("one press after coming back must not ask to exit", exitDialogShown());
    }

    // ---- helpers ----

    /** Home → 查找, six searches (each a use counted by MainApp.showInitialDlg); the purchase prompts shown. */
    private static int promptsInSixSearches(MainActivity main) {
        // Open dialogs are closed and the record is cleared, so only dialogs caused by the
        // searches are counted.
        closeDialogs();
        ShadowDialog.reset();
        click(main.findViewById(R.id.llFind));
        waitFor("find screen", () -> "FindVideo".equals(main.m_CurFragment.m_name));
        ((TextView) main.findViewById(R.id.edInput)).setText("song");
        // Each click is one use; the dialogs are counted after idle(), because a prompt can appear
        // only after the tasks a click queues have run.
        for (int i = 0; i < 6; i++) {
            click(main.findViewById(R.id.btQuery));
        }
        idle();
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A purchase prompt is recognised by its book-choice button; any other dialog is
            // ignored.
            n += d.findViewById(R.id.btSelectBook) != null ? 1 : 0;
        }
        return n;
    }

    private static long onlyDownloadId(DownloadManager dm) {
        // Queries all downloads and returns the first row's id; the assertion fails when nothing
        // was queued.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
    }

    private SplashActivity splashUntilLogin(String version) {
        // The version is set before the splash is built, since the start reads it to decide which
        // update, if any, to offer.
        MainApp.m_AppVersion = version;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog tips = waitForDialog(R.id.btAgree);
        // Agreeing to the tips dialog lets the start go on to login.
        click(tips.findViewById(R.id.btAgree));
        return splash;
    }

    /** The next start of the process (the saved user is read again). */
    private void restart() {
        // Recorded dialogs and pending started activities are cleared so the next start is not
        // judged by those of the previous one.
        ShadowDialog.reset();
        shadowOf(app).clearNextStartedActivities();
        app.onCreate();
        freshProcessState();
    }

    /** A version under store review (core/app.json reviewVersions) after enough logins. */
    private MainActivity restartInReview() {
        // Two restarts give enough logins, then the third start runs as version 100002 and must
        // come up with m_ifcheck set.
        startToHome();
        restart();
        startToHome();
        restart();
        MainApp.m_AppVersion = "100002";
        MainActivity main = startToHome();
        assertTrue(MainApp.m_ifcheck);
        return main;
    }

    private NavigationView openDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ImageButton navButton = null;
        // The loop keeps overwriting, so the last ImageButton among the toolbar's children is the
        // one clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                navButton = (ImageButton) toolbar.getChildAt(i);
            }
        }
        click(navButton);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // the drawer slides in as frames are drawn
        framesUntil(main, "drawer open", () -> drawer.isDrawerOpen(GravityCompat.START));
        return main.findViewById(R.id.nav_view);
    }

    private static void clickDrawerItem(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The item is selected through the menu by id, as a tap on it would.
        nav.getMenu().performIdentifierAction(itemId, 0);
        // the item closes the drawer, which slides out as frames are drawn
        closeDrawer(main);
    }

    private static View menuButton(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The action item view is located by its type, since it has no id of its own.
        View found = find(toolbar, ActionMenuItemView.class);
        assertNotNull("toolbar item", found);
        return found;
    }

    private static View find(View v, Class<?> type) {
        // Depth-first search in pre-order: the view itself is tested first, then each child in
        // order, and the first match wins, or null.
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static View currentBanner(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll, e.g. with
            // 1080-wide pages a scroll of 1080 selects the second page.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner in view");
    }

    /** The next browser/market view the app opened (other starts, e.g. the permission request, skipped). */
    private Intent nextView() {
        Intent i;
        // Started activities are taken off the queue one at a time and those that are not VIEW are
        // dropped, so later calls do not see them again; null when none remains.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static void closeDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // closeDrawers() is called only if the drawer is open; the wait then lasts until no part
        // of it is visible, not just until it stops reporting open.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        }
        framesUntil(main, "drawer closed", () -> !drawer.isDrawerVisible(GravityCompat.START));
    }

    /** Draws frames (as the display would) while the looper runs, until the condition holds, and one more. */
    private static void framesUntil(Activity a, String what, java.util.function.BooleanSupplier condition) {
        View decor = a.getWindow().getDecorView();
        // One bitmap the size of the decor view is reused for every frame; drawing the view is
        // what moves its slide and scroll animations forward.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(what, () -> {
            decor.draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
        decor.draw(new Canvas(frame)); // the frame after the last step (e.g. clears the drawer's scrim)
    }

    private static float whiteDotX(View dots) {
        Bitmap bmp = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bmp));
        long sum = 0;
        int n = 0;
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                // Only fully opaque pure-white pixels count, and their mean x is returned, e.g.
                // white at x = 10, 11 and 12 gives 11.
                if (bmp.getPixel(x, y) == 0xFFFFFFFF) {
                    sum += x;
                    n++;
                }
            }
        }
        // With no white pixel the mean would divide by zero, so the assertion fails first.
        assertTrue("white dot drawn", n > 0);
        return (float) sum / n;
    }

    private static void back(Activity a) {
        // Both the down and the up event are sent, as a real key press would, and then the main
        // looper runs the resulting work.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static boolean exitDialogShown() {
        // Only the latest dialog is checked, so an exit dialog buried under a later dialog is not
        // reported.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.btOK) != null
                && textOf(d.getWindow().getDecorView()).contains("确定要退出吗？");
    }

    private static void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                // Only dialogs still showing are dismissed; idle() then runs the tasks their
                // dismissal queued.
                d.dismiss();
            }
        }
        idle();
    }


    private static void idle() {
        // Runs every task due now on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward by the given time and runs each task that falls
        // due, which is what lets the delayed polls, banner steps and timeouts above happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
