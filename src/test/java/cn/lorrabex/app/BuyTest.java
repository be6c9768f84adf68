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
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import cn.lorrabex.app.aliapi.Alipayresult;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.qcode.Qcodepay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying a book, paying, finding back a user, contact us. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyTest extends AppTestBase {
    /** Paid purchase records of the backend stand-in (read by it whenever the file changes). */
    private static final File RECORDS = new File("target/buy-records.json");

    @After
    public void dropRecords() {
        RECORDS.delete();
    }

    private static void writeRecords(String json) throws Exception {
        File tmp = new File(RECORDS.getPath() + ".tmp");
        Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
        assertTrue(tmp.renameTo(RECORDS));
        Thread.sleep(300); // the stand-in polls the file every 100 ms
    }

    /** The purchase page, opened as a user does from the purchase prompt shown at start. */
    private MainActivity openBuyPage() {
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", 1).commit();
        MainActivity main = startToHome();
        Dialog prompt = waitForDialog(R.id.btBuy);
        click(prompt.findViewById(R.id.btBuy));
        waitFor("purchase page", () -> "GoBuy".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        return main;
    }

    @Test
    public void purchasePageShowsThePriceAndTheOrderHistory() {
        MainActivity main = openBuyPage();
        View page = main.m_CurFragment.vroot;
        TextView price = page.findViewById(R.id.tvNewprice);
        waitFor("price", () -> price.getText().length() > 0);
        assertEquals("￥18.00", price.getText().toString());
        assertTrue(textOf(page).contains("Unit 1 Hello!（你好）"));
        // 历史订单: a WeChat order made first is listed as payable
        click(page.findViewById(R.id.btWXBuy));
        waitFor("trade number", () -> MainApp.m_User.m_CurTradeNo != null);
        TabLayout tabs = page.findViewById(R.id.tbLayout);
        tabs.getTabAt(1).select();
        TableLayout orders = page.findViewById(R.id.tbOrderList);
        waitFor("order list", () -> orders.getChildCount() > 0);
        String shown = textOf(orders);
        System.out.println("Order history shows:\n" + shown);
        assertTrue(shown, shown.contains("去支付") && shown.contains("￥18.00"));
    }

    private static void drawerItem(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0); // the app's item listener answers false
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
        TableRow row = (TableRow) orders.getChildAt(0);
        click(row.getChildAt(row.getChildCount() - 1));
        waitFor("resumed order", () -> MainApp.m_User.m_CurTradeNo != null);
        assertEquals(wxTrade, MainApp.m_User.m_CurTradeNo);
        // Alipay: the order is made and the SDK, with no Alipay service to reach, answers a failure
        ((TabLayout) page.findViewById(R.id.tbLayout)).getTabAt(0).select();
        click(page.findViewById(R.id.btAliBuy));
        Alipayresult result = launchStarted(Alipayresult.class);
        assertFalse(wxTrade.equals(MainApp.m_User.m_CurTradeNo));
        Button back = result.findViewById(R.id.ButtonBack);
        assertEquals("支付失败，正在返回。如未能返回请点击。", back.getText().toString());
        launchStarted(Advert.class);
        // Alipay's success answer (9000): the payment is queried and the stand-in answers unpaid
        Intent paid = new Intent(app, Alipayresult.class).putExtra("RESULT", "9000");
        Alipayresult confirm = Robolectric.buildActivity(Alipayresult.class, paid).setup().get();
        Button confirmBack = confirm.findViewById(R.id.ButtonBack);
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
        waitFor("both codes", () -> wx.getVisibility() == View.VISIBLE && ali.getVisibility() == View.VISIBLE);
        assertNotNull(((BitmapDrawable) wx.getDrawable()).getBitmap());
        assertEquals("微信扫码付款", ((TextView) pay.findViewById(R.id.tvWXCode)).getText().toString());
        assertEquals("支付宝扫码付款", ((TextView) pay.findViewById(R.id.tvALICode)).getText().toString());
        Button wxDone = pay.findViewById(R.id.btWXComplete);
        Button aliDone = pay.findViewById(R.id.btAliComplete);
        click(wxDone);
        click(aliDone);
        waitFor("unpaid answers", () -> wxDone.getText().toString().startsWith("支付出现问题")
                && aliDone.getText().toString().startsWith("支付出现问题"));
        click(wxDone); // 点击返回
        launchStarted(Advert.class);
    }

    @Test
    public void boughtBookShowsItsRecordAndABoughtBookCanBeSwitchedTo() throws Exception {
        MainActivity first = startToHome(); // a new user
        int user = MainApp.m_User.m_UserID;
        writeRecords("[{userid:" + user + ",bookid:1,account:'wx:openid-1',fee:1800,paytime:'2026-01-02 10:00:00',"
                + "validuntil:'2027-01-02 10:00:00',channel:0,orderid:7,tradeno:'T1'},"
                + "{userid:" + user + ",bookid:2,account:'wx:openid-1',fee:1800,paytime:'2026-01-03 10:00:00',"
                + "validuntil:'2027-01-03 10:00:00',channel:1,orderid:8,tradeno:'T2'}]");
        app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", 1).commit();
        first.finish();
        ShadowDialog.reset();
        app.onCreate(); // the next start of the process
        MainActivity main = startToHome();
        assertTrue(MainApp.m_Book.m_actived);
        drawerItem(main, R.id.menu_activateuse);
        waitFor("purchase page", () -> "GoBuy".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        View page = main.m_CurFragment.vroot;
        TableLayout content = page.findViewById(R.id.tbContentlist);
        waitFor("purchase record", () -> textOf(content).contains("支付金额：￥18.00"));
        assertTrue(textOf(page).contains("本书您已购买"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btWXBuy).getVisibility());
        ((TabLayout) page.findViewById(R.id.tbLayout)).getTabAt(1).select();
        TableLayout orders = page.findViewById(R.id.tbOrderList);
        waitFor("order list", () -> orders.getChildCount() == 2);
        View book2 = null;
        for (int i = 0; i < orders.getChildCount(); i++) {
            if (textOf(orders.getChildAt(i)).contains("下册")) book2 = orders.getChildAt(i);
        }
        assertTrue(textOf(book2).contains("已支付"));
        click(book2);
        Dialog ask = waitForDialog(R.id.btOK);
        assertTrue(textOf(ask.getWindow().getDecorView()).contains("确定要切换吗？"));
        click(ask.findViewById(R.id.btOK));
        assertEquals(2, app.getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE).getInt("CurBook", 0));
        launchStarted(Advert.class);
        MainActivity again = launchStarted(MainActivity.class);
        waitFor("book 2", () -> MainApp.m_Book.m_BookID == 2 && MainApp.m_Book.m_actived);
        assertNotNull(again);
    }

    @Test
    public void contactUsShowsWeChatServiceNumberAndReport() {
        MainActivity main = startToHome();
        drawerItem(main, R.id.menu_contactus);
        waitFor("contact page", () -> "ContactUs".equals(main.m_CurFragment.m_name) && main.m_CurFragment.vroot != null);
        View page = main.m_CurFragment.vroot;
        click(page.findViewById(R.id.llContactus));
        TextView wxid = page.findViewById(R.id.tvWXCode);
        waitFor("WeChat id", () -> wxid.getText().length() > 0 && page.findViewById(R.id.llWX).getVisibility() == View.VISIBLE);
        assertEquals("微信号：lorrabex_kefu", wxid.getText().toString());
        ImageView qr = page.findViewById(R.id.ivWXCode);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        click(qr); // shares through the WeChat SDK (no WeChat app here: nothing opens)
        assertTrue(MainApp.m_User.m_WXstate.startsWith("Share"));
        TextView service = page.findViewById(R.id.tvService);
        click(page.findViewById(R.id.llService));
        waitFor("service number", () -> service.getText().toString().matches("\\d{6}"));
        click(page.findViewById(R.id.llService));
        assertEquals("******", service.getText().toString());
        TextView report = page.findViewById(R.id.tvReport);
        click(page.findViewById(R.id.llReport));
        waitFor("report text", () -> report.getVisibility() == View.VISIBLE && report.getText().length() > 10);
    }
}
