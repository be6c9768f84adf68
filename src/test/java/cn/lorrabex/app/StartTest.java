/*
 * Robolectric tests drive the app from its splash screen to the home screen and check each step of
 * the start: the network check, the first-run agreement, login, fetching the speech keys and the
 * first book. Each test reaches its state through AppTestBase helpers such as startToHome, waitFor
 * and waitForDialog. The tests then read the static state in MainApp and the "KCKSFiles"
 * preferences. Calling app.onCreate() again stands for a later start of the process, so the saved
 * user and book carry over into that start.
 */
package cn.lorrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.lorrabex.app.application.MainApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The start: network check, first-run data and agreement, login, Advert and the book, the home screen. */
public class StartTest extends AppTestBase {

    /** Also the README's start command: prints what the home screen shows and saves a picture of it. */
    @Test
    public void freshStartReachesHomeWithTheBooksUnits() throws Exception {
        MainActivity main = startToHome();
        GridView grid = main.findViewById(R.id.gvFunctions);
        // The tiles fill in asynchronously, so the test polls until the adapter has at least one
        // unit before it reads the screen.
        waitFor("unit tiles", () -> grid.getAdapter().getCount() > 0);
        assertTrue(MainApp.m_User.m_UserID > 0);
        assertTrue(new File(MainApp.m_Datapath, "click.mp3").length() > 0);
        View root = main.getWindow().getDecorView();
        String shown = textOf(root);
        System.out.println("Home screen shows:\n" + shown);
        // The screen text is passed as the failure message, so a failed check prints what the home
        // screen showed.
        assertTrue(shown, shown.contains(MainApp.m_Book.m_unitlist.get(0).unitname));
        // The bitmap takes the laid-out size of the decor view, and drawing the root renders the
        // whole window into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screens/home.png");
        // This creates target/screens on the first run; the path is relative to the working
        // directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the home screen: " + png.getAbsolutePath());
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        MainActivity main = startToHome();
        // The two arrays are parallel: tile i must open the fragment whose m_name is screens[i],
        // for example llAI opens "Translate".
        int[] tiles = {R.id.llFind, R.id.llFavorite, R.id.llWordBook, R.id.llAI, R.id.llDictionary};
        String[] screens = {"FindVideo", "FavoriteList", "WordBook", "Translate", "Dictionary"};
        for (int i = 0; i < tiles.length; i++) {
            click(main.m_CurFragment.vroot.findViewById(tiles[i]));
            String screen = screens[i];
            waitFor(screen, () -> screen.equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
            // The test returns home before the next tile, because the next tile is looked up in
            // the home fragment's vroot.
            main.m_navController.navigate(R.id.id_home);
            waitFor("home", () -> "HOME".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        }
    }

    @Test
    public void withoutANetworkTheSplashAsksForOne() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities on the active network make the device look offline to the splash
        // check.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog hint = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("请连接网络。", shadowOf(hint).getMessage().toString());
        // With no started activity, the splash stayed where it was instead of moving on to the
        // next screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void speechKeysAreFetchedAtStart() {
        MainActivity main = startToHome();
        // The keys are only read once m_MicroInitOK shows that the fetch finished.
        waitFor("speech keys", () -> main.m_MicroInitOK);
        assertFalse(main.m_Micro_TTSKey.isEmpty());
        assertFalse(main.m_Micro_DICTRegion.isEmpty());
    }

    @Test
    public void returningUserSkipsTheAgreement() {
        startToHome();
        int user = MainApp.m_User.m_UserID;
        // This clears the dialogs of the first start, so the loop below only sees dialogs from the
        // second start.
        ShadowDialog.reset();
        app.onCreate(); // the next start of the process reads the saved user
        assertFalse(MainApp.m_User.m_newuser);
        MainActivity main = startToHome();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only the agreement dialog holds btAgree, so any dialog that has it means the
            // agreement was shown again.
            assertNull("agreement shown again", d.findViewById(R.id.btAgree));
        }
        assertEquals(user, MainApp.m_User.m_UserID);
        assertNotNull(main.m_CurFragment);
    }

    @Test
    public void agreementTextsOpen() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog tips = waitForDialog(R.id.btAgree);
        // Each pair holds a link's TextView id and the index of the link inside that text;
        // tvPolicy carries two links.
        int[][] links = {{R.id.tvPolicy, 0}, {R.id.tvPolicy, 1}, {R.id.tvKids, 0}};
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (int[] link : links) {
            // The previous latest dialog is kept so the wait can tell the newly opened text dialog
            // apart from it.
            Dialog before = ShadowDialog.getLatestDialog();
            clickLink(tips.findViewById(link[0]), link[1]);
            // The length check waits until the text has loaded, not just until the dialog is
            // showing.
            waitFor("text dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                    && textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).length() > 20);
            texts.add(textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            // Dismissing the dialog lets the next link's dialog become the latest one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The set keeps only distinct texts, so a size of 3 means no two links opened the same
        // text.
        assertEquals("each link opens its own text", 3, texts.size());
    }

    @Test
    public void rejectingTheAgreementExits() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog tips = waitForDialog(R.id.btReject);
        expectExit(() -> tips.findViewById(R.id.btReject).performClick());
    }

    @Test
    public void backendErrorShowsItsMessageAndTheScreenStaysUsable() {
        // A current-book id that the backend does not know makes the start fail on the backend's
        // side.
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", 999999).commit();
        MainActivity main = startToHome();
        waitFor("error toast", () -> ShadowToast.getLatestToast() != null);
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        // Either up-navigation is handled or the home screen is current, which shows the activity
        // still responds after the error.
        assertTrue(main.onSupportNavigateUp() || main.m_CurFragment.m_name.equals("HOME"));
    }
}
