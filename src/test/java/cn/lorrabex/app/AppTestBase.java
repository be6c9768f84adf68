package cn.lorrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import cn.lorrabex.app.application.MainApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Base of the app's tests: the backend stand-in (stubs/backend) runs in a child JVM on the loopback address
 * given by -Dbackend.ip, the network is validated, and the app is driven from its launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AppTestBase.ReadOnlyOpen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy graphics of SDK 35 decode no image files
public abstract class AppTestBase {
    private static Process backend;

    protected Application app;

    @Before
    public void setUpNetworkAndBackend() throws Exception {
        // Native graphics set up their JNI class table on first use: do that on the test thread, not on one of the
        // app's background threads (that aborts the JVM: "JniConstants: Class not found").
        File warm = File.createTempFile("warm", ".png");
        BitmapFactory.decodeFile(warm.getPath());
        warm.delete();
        startBackend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        // each test has its own files folder: FileProvider must not keep the roots of an earlier test
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Robolectric's media player plays any file as one second of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Starts the backend stand-in once per test JVM; it ends when this JVM ends (its stdin closes). */
    private static synchronized void startBackend() throws Exception {
        String ip = System.getProperty("backend.ip", "127.0.0.1");
        if (backend != null && backend.isAlive()) {
            return;
        }
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "backend.Backend", ip, "443",
                System.getProperty("backend.keystore"), System.getProperty("stubs.dir"));
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        backend = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("READY")) {
            System.out.println("backend: " + line);
        }
        if (line == null) {
            fail("backend stand-in did not start");
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, 443), 2000);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, letting background tasks finish. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the activity that the app started last, as the system would, and returns it. */
    protected <T extends Activity> T launchStarted(Class<T> expected) {
        waitFor(expected.getSimpleName() + " to be started", () -> peekStarted(expected) != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!expected.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private Intent peekStarted(Class<?> expected) {
        Intent intent = shadowOf(app).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && expected.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    }

    /** A fresh install from the launcher: agree to the first-run terms, log in, Advert, home screen. */
    protected MainActivity startToHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (MainApp.m_User.m_newuser) {
            Dialog tips = waitForDialog(R.id.btAgree);
            click(tips.findViewById(R.id.btAgree));
        }
        assertNotNull(splash);
        launchStarted(Advert.class);
        return homeOf(launchStarted(MainActivity.class));
    }

    private static MainActivity homeOf(MainActivity main) {
        waitFor("home screen", () -> main.m_CurFragment != null && "HOME".equals(main.m_CurFragment.m_name)
                && main.m_CurFragment.vroot != null);
        return main;
    }

    /** Paid purchase records of the backend stand-in, which nothing but a test writes (billing answers unpaid). */
    protected static final File PURCHASES = new File("target/buy-records.json");

    @After
    public void dropPurchases() {
        PURCHASES.delete();
    }

    /**
     * Lets the app's background work (its tasks, threads and image loads) end with the test: what it posts to the
     * main looper later would run while Robolectric sets up the next test, before that test has an application.
     */
    @After
    public void letBackgroundWorkEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (backgroundWorkRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean backgroundWorkRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : t.getValue()) {
                    String c = frame.getClassName();
                    if (c.startsWith("cn.lorrabex.") || c.startsWith("android.os.AsyncTask")
                            || c.startsWith("com.bumptech.glide.load.engine.DecodeJob")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected static void writePurchases(String json) throws Exception {
        File tmp = new File(PURCHASES.getPath() + ".tmp");
        Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
        assertTrue(tmp.renameTo(PURCHASES));
        Thread.sleep(300); // the stand-in polls the file every 100 ms
    }

    /** The user has paid for the current book: the app restarts through Advert, as after a payment. */
    protected MainActivity restartAsBuyer() throws Exception {
        writePurchases("[{userid:" + MainApp.m_User.m_UserID + ",bookid:" + MainApp.m_Book.m_BookID + "}]");
        MainApp.getInstance().finishAllActivity();
        Robolectric.buildActivity(Advert.class, new Intent(app, Advert.class).putExtra("hasadv", 0)).setup();
        MainActivity main = homeOf(launchStarted(MainActivity.class));
        assertTrue("the book is activated", MainApp.m_Book.m_actived);
        return main;
    }

    /** Waits for the newest dialog that holds a view with this id. */
    protected static Dialog waitForDialog(int viewId) {
        waitFor("dialog with " + viewId, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(View v) {
        assertNotNull("view to click", v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's download rows as its cursor gives them (Robolectric's own cursor lacks isLast): tests that download use it. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            String[] cols = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI};
            MatrixCursor rows = new MatrixCursor(cols);
            try (Cursor c = super.query(query)) {
                while (c.moveToNext()) {
                    ShadowDownloadManager.ShadowRequest r = Shadow.extract(getRequest(c.getLong(c.getColumnIndex(cols[0]))));
                    rows.addRow(new Object[] {r.getId(), r.getStatus(), r.getTotalSize(), r.getBytesSoFar(),
                            String.valueOf(r.getDestination())});
                }
            }
            return rows;
        }
    }

    /**
     * Opens a file for reading as a device does (BitmapFactory.decodeFile and other libcore reads): a missing file
     * stays missing. Robolectric's own open takes its access mode from the permission bits, not from the flags, so
     * every read of a missing path created an empty file there.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = Build.VERSION_CODES.O)
    public static class ReadOnlyOpen extends ShadowLinux {
        @Implementation
        @Override
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) {
                return super.open(path, flags, mode);
            }
            try {
                return new RandomAccessFile(path, "r").getFD();
            } catch (IOException e) {
                throw new ErrnoException("open", OsConstants.ENOENT);
            }
        }
    }

    /** Runs an action that must end the app (System.exit), as the app does on exit. */
    protected static void expectExit(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** Taps the n-th link (ClickableSpan) of a text. */
    protected static void clickLink(TextView tv, int n) {
        Spanned text = (Spanned) tv.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[n].onClick(tv);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All the text a view tree shows, for assertions and for printing what the screen shows. */
    protected static String textOf(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
