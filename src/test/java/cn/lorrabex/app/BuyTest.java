package cn.lorrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import cn.lorrabex.app.application.MainApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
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
}
