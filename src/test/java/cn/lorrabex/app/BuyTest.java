/*
 * Robolectric tests that drive the app's purchase flows through its real views: the purchase page
 * and its order history, paying by WeChat, Alipay and QR code, switching to a bought book, the
 * contact page, and finding back a paid user. Each test seeds purchase records with
 * writePurchases, starts the app with startToHome, then clicks views and waits on conditions over
 * the shared static MainApp.m_User and MainApp.m_Book. No payment app exists on the test device,
 * so some tests play the outside side themselves: a WeChat login answer sent through the SDK's
 * message channel, the listener of the SDK's QR session, and an Alipay answer posted to Alifind's
 * handler. After a book switch or a login the app restarts through Advert and then MainActivity.
 */
package cn.lorrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import cn.lorrabex.app.aliapi.Alifind;
import cn.lorrabex.app.aliapi.Alipayresult;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.qcode.Qcodepay;
import cn.lorrabex.app.wxapi.WXEntryActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying a book, paying, finding back a user, contact us. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyTest extends AppTestBase {
    /** The purchase page, opened as a user does from the purchase prompt shown at start. */
    private MainActivity openBuyPage() {
        // commit writes synchronously, so book 1 is stored before startToHome starts the app.
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", 1).commit();
        MainActivity main = startToHome();
        // The dialog is found by a view it holds, here the buy button.
        Dialog prompt = waitForDialog(R.id.btBuy);
        click(prompt.findViewById(R.id.btBuy));
        // The switch to the purchase fragment happens later. Both the name and vroot are checked
        // because the page's views are looked up from vroot next.
        waitFor("purchase page", () -> "GoBuy".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        return main;
    }

    @Test
    public void purchasePageShowsThePriceAndTheOrderHistory() throws Exception {
        MainActivity main = openBuyPage();
        View page = main.m_CurFragment.vroot;
        TextView price = page.findViewById(R.id.tvNewprice);
        // The price is filled in later and stays empty until then. A fee of 1800 in a record is
        // shown as ￥18.00, in hundredths of a yuan.
        waitFor("price", () -> price.getText().length() > 0);
        assertEquals("￥18.00", price.getText().toString());
        assertTrue(textOf(page).contains("Unit 1 Hello!（你好）"));
        // 历史订单: a WeChat order made first is listed as payable
        click(page.findViewById(R.id.btWXBuy));
        // A non-null m_CurTradeNo is the only sign that the WeChat order was made.
        waitFor("trade number", () -> MainApp.m_User.m_CurTradeNo != null);
        TabLayout tabs = page.findViewById(R.id.tbLayout);
        // Tab 1 holds the order history and tab 0 the book page.
        tabs.getTabAt(1).select();
        TableLayout orders = page.findViewById(R.id.tbOrderList);
        waitFor("order list", () -> orders.getChildCount() > 0);
        String shown = textOf(orders);
        System.out.println("Order history shows:\n" + shown);
        // The shown text is the failure message, so a failing run reports what the list held.
        assertTrue(shown, shown.contains("去支付") && shown.contains("￥18.00"));
        // once a paid record names that order, it is listed once, as paid
        writePurchases("[{userid:" + MainApp.m_User.m_UserID + ",bookid:" + MainApp.m_Book.m_BookID + ",account:'wx:openid-1',"
                + "fee:1800,paytime:'2026-01-02 10:00:00',validuntil:'2027-01-02 10:00:00',channel:0,orderid:7,"
                + "tradeno:'" + MainApp.m_User.m_CurTradeNo + "'}]");
        // Selecting tab 0 and then tab 1 again reloads the history, so the record just written is
        // read.
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        waitFor("paid order", () -> textOf(orders).contains("已支付"));
        // One row means the paid record with the same tradeno took the place of the pending order
        // instead of being added beside it.
        assertEquals(1, orders.getChildCount());
    }

    /**
     * Opens a drawer page without opening the drawer, by running the menu item's action directly.
     */
    private static void drawerItem(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0); // the app's item listener answers false
        // Runs the work posted to the main looper, such as the fragment switch the item queues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payByWeChatAndByAlipay() {
        MainActivity main = openBuyPage();
        View page = main.m_CurFragment.vroot;
        waitFor("price", () -> ((TextView) page.findViewById(R.id.tvNewprice)).getText().length() > 0);
        // WeChat: the order is made; the SDK finds no WeChat app here, so no pay sheet opens
        click(page.findViewById(R.id.btWXBuy));
        waitFor("WeChat order", () -> MainApp.m_User.m_CurTradeNo != null);
        String wxTrade = MainApp.m_User.m_CurTradeNo;
        // 去支付 in the history resumes that order (wxresumepay)
        MainApp.m_User.m_CurTradeNo = null;
        ((TabLayout) page.findViewById(R.id.tbLayout)).getTabAt(1).select();
        TableLayout orders = page.findViewById(R.id.tbOrderList);
        waitFor("order list", () -> orders.getChildCount() > 0);
        // The first row is the WeChat order made above.
        TableRow row = (TableRow) orders.getChildAt(0);
        // The last cell of the row is taken as its pay button.
        click(row.getChildAt(row.getChildCount() - 1));
        // The trade number was cleared first, so a non-null value here can only have come from the
        // resumed order. Being equal to wxTrade shows the old order was reused.
        waitFor("resumed order", () -> MainApp.m_User.m_CurTradeNo != null);
        assertEquals(wxTrade, MainApp.m_User.m_CurTradeNo);
        // Alipay: the order is made and the SDK, with no Alipay service to reach, answers a failure
        ((TabLayout) page.findViewById(R.id.tbLayout)).getTabAt(0).select();
        click(page.findViewById(R.id.btAliBuy));
        Alipayresult result = launchStarted(Alipayresult.class);
        // The Alipay order got a new trade number.
        assertFalse(wxTrade.equals(MainApp.m_User.m_CurTradeNo));
        Button back = result.findViewById(R.id.ButtonBack);
        assertEquals("支付失败，正在返回。如未能返回请点击。", back.getText().toString());
        // After the failure message the result page goes on to Advert without a click.
        launchStarted(Advert.class);
        // Alipay's success answer (9000): the payment is queried and the stand-in answers unpaid
        Intent paid = new Intent(app, Alipayresult.class).putExtra("RESULT", "9000");
        // An extra RESULT of "9000" is Alipay's success code. The page answers it by querying the
        // payment.
        Alipayresult confirm = Robolectric.buildActivity(Alipayresult.class, paid).setup().get();
        Button confirmBack = confirm.findViewById(R.id.ButtonBack);
        // The query answers unpaid, which the button shows as a text starting with 支付出现问题.
        waitFor("payment query", () -> confirmBack.getText().toString().startsWith("支付出现问题"));
    }

    @Test
    public void payByQrCodeShowsBothCodesAndTheUnpaidAnswer() {
        MainActivity main = openBuyPage();
        View page = main.m_CurFragment.vroot;
        waitFor("price", () -> ((TextView) page.findViewById(R.id.tvNewprice)).getText().length() > 0);
        click(page.findViewById(R.id.btCodePay));
        Qcodepay pay = launchStarted(Qcodepay.class);
        ImageView wx = pay.findViewById(R.id.ivWXCode);
        ImageView ali = pay.findViewById(R.id.ivALICode);
        // Both code images stay hidden until their codes are made.
        waitFor("both codes", () -> wx.getVisibility() == View.VISIBLE && ali.getVisibility() == View.VISIBLE);
        // The cast shows each code is set as a BitmapDrawable with a bitmap behind it.
        assertNotNull(((BitmapDrawable) wx.getDrawable()).getBitmap());
        assertEquals("微信扫码付款", ((TextView) pay.findViewById(R.id.tvWXCode)).getText().toString());
        assertEquals("支付宝扫码付款", ((TextView) pay.findViewById(R.id.tvALICode)).getText().toString());
        Button wxDone = pay.findViewById(R.id.btWXComplete);
        Button aliDone = pay.findViewById(R.id.btAliComplete);
        // Each button queries the payment of its own channel: WeChat first, then Alipay.
        click(wxDone);
        click(aliDone);
        waitFor("unpaid answers", () -> wxDone.getText().toString().startsWith("支付出现问题")
                && aliDone.getText().toString().startsWith("支付出现问题"));
        // Once it shows the unpaid answer, the same button acts as the way back, which leads to
        // Advert.
        click(wxDone); // 点击返回
        launchStarted(Advert.class);
    }

    @Test
    public void boughtBookShowsItsRecordAndABoughtBookCanBeSwitchedTo() throws Exception {
        MainActivity first = startToHome(); // a new user
        // The new user's id goes into both records, so they belong to this user.
        int user = MainApp.m_User.m_UserID;
        writePurchases("[{userid:" + user + ",bookid:1,account:'wx:openid-1',fee:1800,paytime:'2026-01-02 10:00:00',"
                + "validuntil:'2027-01-02 10:00:00',channel:0,orderid:7,tradeno:'T1'},"
                + "{userid:" + user + ",bookid:2,account:'wx:openid-1',fee:1800,paytime:'2026-01-03 10:00:00',"
                + "validuntil:'2027-01-03 10:00:00',channel:1,orderid:8,tradeno:'T2'}]");
        // Book 1 is current at the next start. It has a record with channel 0, and book 2 has one
        // with channel 1.
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", 1).commit();
        first.finish();
        // Old dialogs are dropped, so later waits cannot find one from the first start.
        ShadowDialog.reset();
        // Running the application's onCreate again starts the app as a new process would, so the
        // records are read afresh.
        app.onCreate(); // the next start of the process
        MainActivity main = startToHome();
        // The record for book 1 makes it active for this user.
        assertTrue(MainApp.m_Book.m_actived);
        drawerItem(main, R.id.menu_activateuse);
        waitFor("purchase page", () -> "GoBuy".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        View page = main.m_CurFragment.vroot;
        TableLayout content = page.findViewById(R.id.tbContentlist);
        waitFor("purchase record", () -> textOf(content).contains("支付金额：￥18.00"));
        assertTrue(textOf(page).contains("本书您已购买"));
        // INVISIBLE keeps the button's space in the layout while hiding it.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btWXBuy).getVisibility());
        ((TabLayout) page.findViewById(R.id.tbLayout)).getTabAt(1).select();
        TableLayout orders = page.findViewById(R.id.tbOrderList);
        // Two rows, one for each record of this user.
        waitFor("order list", () -> orders.getChildCount() == 2);
        View book2 = null;
        for (int i = 0; i < orders.getChildCount(); i++) {
            // The row whose text has 下册 is taken as book 2's. If several match, the last one wins.
            if (textOf(orders.getChildAt(i)).contains("下册")) book2 = orders.getChildAt(i);
        }
        assertTrue(textOf(book2).contains("已支付"));
        // Clicking a paid order of another book asks whether to switch to it.
        click(book2);
        Dialog ask = waitForDialog(R.id.btOK);
        assertTrue(textOf(ask.getWindow().getDecorView()).contains("确定要切换吗？"));
        click(ask.findViewById(R.id.btOK));
        // The switch stores book 2 as CurBook before the app restarts.
        assertEquals(2, app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).getInt("CurBook", 0));
        launchStarted(Advert.class);
        MainActivity again = launchStarted(MainActivity.class);
        // After the restart book 2 is loaded and active, because this user has a record for it.
        waitFor("book 2", () -> MainApp.m_Book.m_BookID == 2 && MainApp.m_Book.m_actived);
        assertNotNull(again);
    }

    @Test
    public void contactUsShowsWeChatServiceNumberAndReport() {
        MainActivity main = startToHome();
        drawerItem(main, R.id.menu_contactus);
        waitFor("contact page", () -> "ContactUs".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        View page = main.m_CurFragment.vroot;
        // The WeChat part of the page, llWX, shows only after this click.
        click(page.findViewById(R.id.llContactus));
        TextView wxid = page.findViewById(R.id.tvWXCode);
        waitFor("WeChat id", () -> wxid.getText().length() > 0 && page.findViewById(R.id.llWX).getVisibility() == View.VISIBLE);
        assertEquals("微信号：lorrabex_kefu", wxid.getText().toString());
        ImageView qr = page.findViewById(R.id.ivWXCode);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        click(qr); // shares through the WeChat SDK (no WeChat app here: nothing opens)
        // Sharing sets m_WXstate to a value starting with Share even though nothing opens.
        assertTrue(MainApp.m_User.m_WXstate.startsWith("Share"));
        TextView service = page.findViewById(R.id.tvService);
        // The first click shows the six-digit service number.
        click(page.findViewById(R.id.llService));
        waitFor("service number", () -> service.getText().toString().matches("\\d{6}"));
        click(page.findViewById(R.id.llService));
        // A second click hides it again as six asterisks.
        assertEquals("******", service.getText().toString());
        TextView report = page.findViewById(R.id.tvReport);
        click(page.findViewById(R.id.llReport));
        // The report text shows only after its row is clicked. More than ten characters shows real
        // text was loaded.
        waitFor("report text", () -> report.getVisibility() == View.VISIBLE && report.getText().length() > 10);
    }

    /** Records of a paid user (10001) found by WeChat openid-9 and by Alipay user 2088000000000009. */
    private static final String FOUND = "[{userid:10001,bookid:2,account:'wx:openid-9',fee:1800,paytime:'2026-01-02 10:00:00',"
            + "validuntil:'2027-01-02 10:00:00',deviceid:'other-device',dvcount:1,orderid:11},"
            + "{userid:10003,bookid:3,account:'wx:openid-9',fee:1800,paytime:'2026-01-02 10:00:00',"
            + "validuntil:'2027-01-02 10:00:00',deviceid:'other-device',dvcount:2,orderid:12},"
            + "{userid:10001,bookid:2,account:'ali:2088000000000009',fee:1800,paytime:'2026-01-02 10:00:00',"
            + "validuntil:'2027-01-02 10:00:00',deviceid:'',dvcount:1,orderid:13}]";

    /** System settings → 找回用户 → the login dialog (Serve/appinfo 92). */
    private Dialog openFindUser(MainActivity main) {
        // Navigation runs only when another page is shown, so a second call from the settings page
        // reuses it.
        if (!"SYSInfo".equals(main.m_CurFragment.m_name)) {
            drawerItem(main, R.id.menu_sysinfo);
            waitFor("system settings", () -> "SYSInfo".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        }
        // The dialog shown before the click is kept, so the wait below passes only for a new
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(main.m_CurFragment.vroot.findViewById(R.id.llFindBackUser));
        waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // The login dialog is the one holding the login-type radio group.
        Dialog login = waitForDialog(R.id.rgLogintype);
        assertTrue(textOf(login.getWindow().getDecorView()).contains("找回您已购买的课本"));
        return login;
    }

    /** Plays the WeChat app: its login answer (code = the user's openid at the stand-in) to WXEntryActivity. */
    private void weChatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 is the SDK's success code. The code field carries the value the app sends on
        // to find the user.
        resp.errCode = 0;
        resp.code = code;
        // The state is copied from what the app stored when it asked to log in, so the answer
        // matches that request.
        resp.state = MainApp.m_User.m_WXstate;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The message goes to this app's own package, as the WeChat app would send it.
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + MainApp.m_wxAppID;
        // send returns true once it has started the target activity.
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric only records the started intent and does not run it. The test takes that
        // intent and builds WXEntryActivity from it by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    /** Picks the row of this user in the purchase list and logs in; the app restarts on that user and book. */
    private void selectAndLogIn(Dialog select, String userid, int book) {
        // Row 0 of the list is not a record, so the search starts at row 1 and at least two
        // children are needed.
        ListView list = select.findViewById(R.id.lvPayBook);
        waitFor("rows", () -> list.getChildCount() > 1);
        int pos = -1;
        for (int i = 1; i < list.getChildCount(); i++) {
            // The row whose text has the user id is chosen. If several match, the last one wins.
            if (textOf(list.getChildAt(i)).contains(userid)) pos = i;
        }
        assertTrue(list.performItemClick(list.getChildAt(pos), pos, pos));
        shadowOf(Looper.getMainLooper()).idle();
        // A click on an allowed row checks its radio button.
        assertTrue(((RadioButton) list.getChildAt(pos).findViewById(R.id.rbSelect)).isChecked());
        click(select.findViewById(R.id.btLogin));
        // Logging in stores the chosen record's book and user before the restart through Advert.
        assertEquals(book, app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).getInt("CurBook", 0));
        assertEquals(Integer.parseInt(userid), MainApp.m_User.m_UserID);
        launchStarted(Advert.class);
    }

    @Test
    public void findBackUserByWeChatLogin() throws Exception {
        writePurchases(FOUND);
        MainActivity main = startToHome();
        Dialog login = openFindUser(main);
        ((RadioButton) login.findViewById(R.id.rbWX)).setChecked(true);
        click(login.findViewById(R.id.btLogin));
        // With no WeChat app present, the entry activity finishes at once. Only m_WXstate,
        // starting with ReLogin, is left to match the answer.
        WXEntryActivity wx = launchStarted(WXEntryActivity.class); // asks WeChat to log in: no WeChat app here
        assertTrue(wx.isFinishing());
        assertTrue(MainApp.m_User.m_WXstate.startsWith("ReLogin"));
        weChatAnswers("openid-9");
        Dialog select = waitForDialog(R.id.lvPayBook);
        ListView list = select.findViewById(R.id.lvPayBook);
        // Three children: the first row plus the two records of openid-9 (users 10001 and 10003).
        // The Alipay record is not found by WeChat.
        waitFor("rows", () -> list.getChildCount() == 3);
        // the record bound to 2 devices, none of them this one, cannot be chosen
        View refused = textOf(list.getChildAt(1)).contains("10003") ? list.getChildAt(1) : list.getChildAt(2);
        assertFalse(refused.findViewById(R.id.rbSelect).isEnabled());
        int pos = list.indexOfChild(refused);
        // Clicking the refused row only shows a device-rule toast and leaves it unchecked.
        list.performItemClick(refused, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("本应用按设备授权"));
        assertFalse(((RadioButton) refused.findViewById(R.id.rbSelect)).isChecked());
        selectAndLogIn(select, "10001", 2);
        MainActivity again = launchStarted(MainActivity.class);
        waitFor("user 10001 on book 2", () -> MainApp.m_Book.m_BookID == 2 && MainApp.m_Book.m_actived);
        assertNotNull(again);
    }

    @Test
    public void findBackUserByWeChatQrCodeAndByAlipay() throws Exception {
        writePurchases(FOUND);
        MainActivity main = startToHome();
        // QR login on another device: WXpay/qrcode → the SDK's QR session, which cannot reach WeChat here
        IDiffDevOAuth oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        // The SDK object's field c is read by reflection and replaced below.
        Field listenersField = oauth.getClass().getDeclaredField("c");
        listenersField.setAccessible(true);
        List<OAuthListener> seen = new ArrayList<>();
        // This list copies every add into seen, so the listener the app registers can be reached
        // and called later.
        List<OAuthListener> listeners = new CopyOnWriteArrayList<OAuthListener>() {
            @Override
            public boolean add(OAuthListener l) {
                seen.add(l);
                return super.add(l);
            }
        };
        listenersField.set(oauth, listeners);
        Dialog login = openFindUser(main);
        ((RadioButton) login.findViewById(R.id.rbWX)).setChecked(true);
        TextView codeLogin = login.findViewById(R.id.tvCodeLogin);
        assertEquals(View.VISIBLE, codeLogin.getVisibility());
        click(codeLogin);
        // The QR click registers a listener through the SDK.
        waitFor("QR session", () -> !seen.isEmpty());
        // The SDK cannot reach WeChat here and reports a failure, which the app shows as a toast.
        waitFor("the SDK's answer", () -> "未正常扫码授权。".equals(ShadowToast.getTextOfLatestToast()));
        // plays WeChat: the user scanned and agreed on the other device
        seen.get(0).onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "openid-9");
        Dialog select = waitForDialog(R.id.lvPayBook);
        ListView list = select.findViewById(R.id.lvPayBook);
        // The same two WeChat records as the login test, plus the first row.
        waitFor("rows", () -> list.getChildCount() == 3);
        // Cancelling closes this list so the Alipay path can open a new login dialog.
        click(select.findViewById(R.id.btCancel));
        // Alipay: Alifind asks for the auth info (findaliauth) and runs the SDK, which fails here ...
        login = openFindUser(main);
        ((RadioButton) login.findViewById(R.id.rbALI)).setChecked(true);
        // Choosing Alipay and logging in starts Alifind.
        click(login.findViewById(R.id.btLogin));
        Alifind alifind = launchStarted(Alifind.class);
        click(alifind.findViewById(R.id.btFind));
        // The Alipay SDK fails on the test device, and Alifind shows this toast.
        waitFor("the SDK's answer", () -> "支付宝未能正常授权！".equals(ShadowToast.getTextOfLatestToast()));
        // ... so this test plays Alipay: a granted authorisation of Alipay user 2088000000000009
        Field handlerField = Alifind.class.getDeclaredField("aliHandler");
        handlerField.setAccessible(true);
        // aliHandler is private, so it is read by reflection.
        Handler handler = (Handler) handlerField.get(alifind);
        Map<String, String> granted = new HashMap<>();
        granted.put("resultStatus", "9000");
        granted.put("result", "success=true&result_code=200&auth_code=c1&user_id=2088000000000009");
        // Message 2 carries the map as the SDK's answer. resultStatus 9000 together with user_id
        // 2088000000000009 names the Alipay record of user 10001.
        handler.sendMessage(handler.obtainMessage(2, granted));
        select = waitForDialog(R.id.lvPayBook);
        // Alifind finishes once the list of found records is shown.
        assertTrue(alifind.isFinishing());
        selectAndLogIn(select, "10001", 2);
    }

    @Test
    public void loginDialogLinksOpenTheirTexts() {
        MainActivity main = startToHome();
        Dialog login = openFindUser(main);
        // Every link in the policy text and in the children's text is clicked in turn.
        for (int id : new int[] {R.id.tvPolicy, R.id.tvKids}) {
            TextView tv = login.findViewById(id);
            for (ClickableSpan link : ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)) {
                // The dialog shown before the click is kept, so only a new one with more than
                // twenty characters of text passes.
                Dialog before = ShadowDialog.getLatestDialog();
                link.onClick(tv);
                waitFor("text dialog", () -> ShadowDialog.getLatestDialog() != before
                        && textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).length() > 20);
                // Each text dialog is dismissed before the next link is clicked.
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
    }

    @Test
    public void scrolledPurchaseListKeepsEachRowsOwnDeviceRule() throws Exception {
        String rec = ",account:'wx:openid-8',fee:1800,paytime:'2026-01-02 10:00:00',validuntil:'2027-01-02 10:00:00'";
        // One record refused by the device rule (user 10003, dvcount 2, another deviceid),
        // followed by 14 allowed records for users 20000 to 20013.
        StringBuilder recs = new StringBuilder("[{userid:10003,bookid:3,deviceid:'other-device',dvcount:2" + rec + "}");
        for (int i = 0; i < 14; i++) {
            recs.append(",{userid:").append(20000 + i).append(",bookid:1,deviceid:'',dvcount:1").append(rec).append("}");
        }
        writePurchases(recs + "]");
        MainActivity main = startToHome();
        Dialog login = openFindUser(main);
        ((RadioButton) login.findViewById(R.id.rbWX)).setChecked(true);
        click(login.findViewById(R.id.btLogin));
        launchStarted(WXEntryActivity.class);
        weChatAnswers("openid-8");
        ListView list = waitForDialog(R.id.lvPayBook).findViewById(R.id.lvPayBook);
        // More than two children shows rows have been laid out past the first record.
        waitFor("rows", () -> list.getChildCount() > 2);
        // With the first row at position 0 and 15 records, the last position is 15. Scrolling
        // stops once it is on screen.
        while (list.getLastVisiblePosition() < 15) { // the user scrolls down the list
            // The list scrolls down by 20 pixels each time, and the main looper is idled so the
            // rows are laid out.
            list.scrollListBy(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                RadioButton rb = row.findViewById(R.id.rbSelect);
                // The first row has no radio button and is skipped.
                if (rb != null) {
                    // The check runs after every scroll over the rows on screen. Row views are
                    // reused while scrolling, so each must be enabled exactly when it does not
                    // show user 10003.
                    assertEquals(textOf(row), !textOf(row).contains("10003"), rb.isEnabled());
                }
            }
        }
    }
}
