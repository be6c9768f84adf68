/**
 * Stand-in for the app's backend service: buying (replaces the book shop's order, payment and purchase-lookup
 * service, the contact code and the service number). Billing never completes here: orders and payment codes
 * are made from the request (the price from core/books.json, a new trade number each time) and the payment
 * queries of those orders answer unpaid. Paid purchases exist only as records in the file target/buy-records.json
 * (system property buy.records), which nothing but a test writes; it is read again whenever it changes, and
 * its (user, book) pairs are the paid books of Store.paid.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Buy {
    static final String RECORDS = System.getProperty("buy.records", "target/buy-records.json");

    /** One order made through wxreqpay/alireqpay/getpaycode; channel 0 WeChat app, 1 Alipay app, 2 WeChat QR, 3 Alipay QR. */
    static class Order {
        int orderid;
        String tradeno;
        int channel;
        int userid;
        int bookid;
        int fee;
        String time;
    }

    static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    static final Map<String, String> SERVICE_CODES = new ConcurrentHashMap<>();
    static final AtomicInteger NEXT_ORDER = new AtomicInteger(1000);
    private static String recordsText = "";
    private static List<JsonObject> records = new ArrayList<>();
    private static final Set<String> recordPairs = new HashSet<>();

    static void register(Backend b) {
        b.on("bookdata/bookdetail", Buy::bookdetail);
        b.on("bookdata/getordersurl", Buy::orders);
        b.on("WXpay/wxreqpay", req -> wxPay(req, newOrder(req, 0)));
        b.on("WXpay/wxresumepay", req -> wxPay(req, resume(req, 0)));
        b.on("ALIpay/alireqpay", req -> aliPay(req, newOrder(req, 1)));
        b.on("ALIpay/aliresumepay", req -> aliPay(req, resume(req, 1)));
        b.on("WXpay/querypay", req -> query(req, "NOTPAY"));
        b.on("ALIpay/querypay", req -> query(req, "WAIT_BUYER_PAY"));
        b.on("WXpay/getpaycode", req -> payCode(req, 2, "weixin://wxpay/bizpayurl?pr="));
        b.on("ALIpay/getpaycode", req -> payCode(req, 3, "alipayqr://qr.alipay.com/"));
        b.on("ALIpay/findaliauth", Buy::aliAuth);
        b.on("ALIpay/findpay", req -> findPay(req, "ali:" + req.param("aliuserid")));
        b.on("WXpay/findpay", req -> findPay(req, "wx:" + req.param("code")));
        b.on("WXpay/qrcode", Buy::wxQrcode);
        b.on("Ufiles/getqcode", Buy::contactCode);
        b.on("Serve/servicecode", Buy::serviceCode);
        // 付费记录文件变化时重新读入（Advert 的 bookinfo 经 Store.paid 看到）
        Thread t = new Thread(() -> {
            while (true) {
                records();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "buy-records");
        t.setDaemon(true);
        t.start();
    }

    // ---- data ----

    static JsonObject book(int bookid) throws Exception {
        return bookid > 0 ? Core.book(bookid) : null;
    }

    static String app(String key) throws Exception {
        return Store.json("core/app.json").getAsJsonObject().get(key).getAsString();
    }

    /** Paid purchase records, each {userid, bookid, account ("wx:<openid>" or "ali:<user id>"), fee, paytime, validuntil, deviceid, dvcount, channel, tradeno, orderid}. */
    static synchronized List<JsonObject> records() {
        File f = new File(RECORDS);
        String text = "";
        try {
            text = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception ex) {
            return records;
        }
        if (text.equals(recordsText)) {
            return records;
        }
        List<JsonObject> list = new ArrayList<>();
        try {
            if (!text.isEmpty()) {
                for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                    list.add(e.getAsJsonObject());
                }
            }
        } catch (Exception ex) {
            System.err.println("buy records unreadable: " + ex);
            return records;
        }
        Store.paid.removeAll(recordPairs);
        recordPairs.clear();
        for (JsonObject r : list) {
            if (r.has("userid") && r.has("bookid")) {
                recordPairs.add(r.get("userid").getAsInt() + ":" + r.get("bookid").getAsInt());
            }
        }
        Store.paid.addAll(recordPairs);
        recordsText = text;
        records = list;
        return records;
    }

    /** The paid record of this user for this book, or null. */
    static JsonObject purchase(int userid, int bookid) {
        for (JsonObject r : records()) {
            if (r.get("userid").getAsInt() == userid && r.get("bookid").getAsInt() == bookid) {
                return r;
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- routes ----

    static String showname(JsonObject bk) {
        return bk.get("bookname").getAsString() + " " + bk.get("grade").getAsString() + bk.get("sem").getAsString();
    }

    /** id 5: [1, oldprice, saleprice, detail html, content lines, paid fee, pay time, valid until]; [0] for no book. */
    static Reply bookdetail(Req req) throws Exception {
        JsonObject bk = book(req.intParam("bookid", 0));
        JsonArray a = new JsonArray();
        if (bk == null) {
            a.add(0);
            return req.ok(a);
        }
        int price = bk.get("saleprice").getAsInt();
        JsonArray units = bk.getAsJsonArray("units");
        int songs = 0, words = 0;
        StringBuilder content = new StringBuilder();
        for (JsonElement e : units) {
            JsonObject u = e.getAsJsonObject();
            songs += u.get("videocount").getAsInt();
            words += u.get("wordcount").getAsInt();
            content.append(u.get("unitname").getAsString()).append(" ").append(u.get("unittitle").getAsString())
                    .append("（").append(u.get("namecn").getAsString()).append("）\r\n");
        }
        a.add(1);
        a.add(bk.has("oldprice") ? bk.get("oldprice").getAsInt() : price);
        a.add(price);
        a.add("<p><b>" + showname(bk) + "</b></p><p>共" + units.size() + "个单元，" + songs + "首歌曲，" + words + "个单词。</p>");
        a.add(content.toString());
        JsonObject rec = purchase(req.userid(), bk.get("id").getAsInt());
        a.add(rec == null ? -1 : rec.get("fee").getAsInt());
        a.add(rec == null ? "" : rec.get("paytime").getAsString());
        a.add(rec == null ? "" : rec.get("validuntil").getAsString());
        return req.ok(a);
    }

    /**
     * id 7: this user's orders, paid records first, an order that a paid record names (by trade number) only as paid:
     * [orderid, channel, book, grade, amount, time, status, cover file, cover url, bookid, semester].
     */
    static Reply orders(Req req) throws Exception {
        JsonArray rows = new JsonArray();
        int user = req.userid();
        Set<String> paid = new HashSet<>();
        for (JsonObject r : records()) {
            if (r.has("tradeno")) {
                paid.add(r.get("tradeno").getAsString());
            }
            if (r.get("userid").getAsInt() == user) {
                int ch = r.has("channel") ? r.get("channel").getAsInt() : 0;
                rows.add(orderRow(r.has("orderid") ? r.get("orderid").getAsInt() : 0, ch, r.get("bookid").getAsInt(),
                        r.get("fee").getAsInt(), r.get("paytime").getAsString(), ch == 1 ? "TRADE_SUCCESS" : "SUCCESS"));
            }
        }
        for (Order o : ORDERS.values()) {
            if (o.userid == user && !paid.contains(o.tradeno)) {
                rows.add(orderRow(o.orderid, o.channel, o.bookid, o.fee, o.time, "GOPAY"));
            }
        }
        return req.ok(rows);
    }

    static JsonArray orderRow(int orderid, int channel, int bookid, int fee, String time, String status) throws Exception {
        JsonObject bk = book(bookid);
        JsonArray a = new JsonArray();
        a.add(orderid);
        a.add(channel);
        a.add(bk == null ? "" : bk.get("bookname").getAsString());
        a.add(bk == null ? "" : bk.get("grade").getAsString());
        a.add(fee);
        a.add(time);
        a.add(status);
        a.add(bk == null ? "" : bk.get("cover").getAsString());
        a.add(bk == null ? "" : Core.mediaUrl(bk.get("cover").getAsString()));
        a.add(bookid);
        a.add(bk == null ? "" : bk.get("sem").getAsString());
        return a;
    }

    /** A new unpaid order for the requested book, at the book's own price. */
    static Order newOrder(Req req, int channel) throws Exception {
        JsonObject bk = book(req.intParam("bookid", 0));
        if (bk == null) {
            return null;
        }
        Order o = new Order();
        o.orderid = NEXT_ORDER.incrementAndGet();
        o.tradeno = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + o.orderid;
        o.channel = channel;
        o.userid = req.userid();
        o.bookid = bk.get("id").getAsInt();
        o.fee = bk.get("saleprice").getAsInt();
        o.time = now();
        ORDERS.put(o.tradeno, o);
        return o;
    }

    /** The user's own pending order of that channel. */
    static Order resume(Req req, int channel) {
        int id = req.intParam("orderid", 0);
        for (Order o : ORDERS.values()) {
            if (o.orderid == id && o.userid == req.userid() && o.channel == channel) {
                return o;
            }
        }
        return null;
    }

    /** ids 6/8: [0, "success", tradeno, {WeChat app-pay parameters}]. */
    static Reply wxPay(Req req, Order o) throws Exception {
        if (o == null) {
            return req.err(1, "订单不存在。");
        }
        String appid = app("wxAppID");
        JsonObject p = new JsonObject();
        p.addProperty("appid", appid);
        p.addProperty("partnerid", "1900000109");
        p.addProperty("prepayid", "wx" + sha1(o.tradeno).substring(0, 28));
        p.addProperty("package", "Sign=WXPay");
        p.addProperty("noncestr", sha1(o.tradeno + req.nonce()).substring(0, 16));
        p.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        p.addProperty("sign", sha1(p.toString()).toUpperCase(Locale.US));
        p.addProperty("return_code", "SUCCESS");
        p.addProperty("result_code", "SUCCESS");
        JsonArray a = new JsonArray();
        a.add(0);
        a.add("success");
        a.add(o.tradeno);
        a.add(p);
        return req.ok(a);
    }

    /** ids 10/11: [tradeno, Alipay app-pay order string]. */
    static Reply aliPay(Req req, Order o) throws Exception {
        JsonArray a = new JsonArray();
        if (o == null) {
            a.add("");
            a.add("FAIL");
            return req.ok(a);
        }
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", o.tradeno);
        biz.addProperty("total_amount", String.format(Locale.US, "%d.%02d", o.fee / 100, o.fee % 100));
        biz.addProperty("subject", showname(book(o.bookid)));
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        String order = "app_id=" + app("aliAppID") + "&biz_content=" + enc(biz.toString()) + "&charset=utf-8"
                + "&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + enc(o.time) + "&version=1.0";
        a.add(o.tradeno);
        a.add(order + "&sign=" + enc(sha1(order)));
        return req.ok(a);
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** ids 9/12: [status]; a paid record's trade is paid, every order made here is still waiting. */
    static Reply query(Req req, String unpaid) {
        String trade = req.param("tradeno");
        JsonArray a = new JsonArray();
        for (JsonObject r : records()) {
            if (r.has("tradeno") && r.get("tradeno").getAsString().equals(trade)) {
                a.add(r.has("channel") && r.get("channel").getAsInt() == 1 ? "TRADE_SUCCESS" : "SUCCESS");
                return req.ok(a);
            }
        }
        a.add(ORDERS.containsKey(trade) ? unpaid : "TRADE_NOT_EXIST");
        return req.ok(a);
    }

    /** ids 47/48: [0, "success", tradeno, code url] for a new QR order. */
    static Reply payCode(Req req, int channel, String urlHead) throws Exception {
        Order o = newOrder(req, channel);
        if (o == null) {
            return req.err(1, "课本不存在。");
        }
        JsonArray a = new JsonArray();
        a.add(0);
        a.add("success");
        a.add(o.tradeno);
        a.add(urlHead + sha1(o.tradeno).substring(0, 20));
        return req.ok(a);
    }

    /** id 43: [Alipay account-auth info string] with a new target id. */
    static Reply aliAuth(Req req) throws Exception {
        String info = "apiname=com.alipay.account.auth&app_id=" + app("aliAppID") + "&app_name=mc&auth_type=AUTHACCOUNT"
                + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000000"
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + req.nonce() + System.nanoTime();
        JsonArray a = new JsonArray();
        a.add(info + "&sign=" + enc(sha1(info)));
        return req.ok(a);
    }

    /**
     * ids 93/96: the purchase records of an Alipay user id or a WeChat user, each
     * [orderid, userid, bookid, book name, grade+semester, valid until, device id, device count].
     * The stand-in has no WeChat service to swap an OAuth code for the user's openid, so the code a test
     * hands out as the WeChat app stands for the openid itself.
     */
    static Reply findPay(Req req, String account) throws Exception {
        JsonArray rows = new JsonArray();
        for (JsonObject r : records()) {
            if (r.has("account") && r.get("account").getAsString().equals(account)) {
                JsonObject bk = book(r.get("bookid").getAsInt());
                JsonArray a = new JsonArray();
                a.add(r.has("orderid") ? r.get("orderid").getAsInt() : 0);
                a.add(r.get("userid").getAsInt());
                a.add(r.get("bookid").getAsInt());
                a.add(bk == null ? "" : showname(bk));
                a.add(bk == null ? "" : bk.get("grade").getAsString() + bk.get("sem").getAsString());
                a.add(r.get("validuntil").getAsString());
                a.add(r.has("deviceid") ? r.get("deviceid").getAsString() : "");
                a.add(r.has("dvcount") ? r.get("dvcount").getAsInt() : 1);
                rows.add(a);
            }
        }
        return req.ok(rows);
    }

    /** id 95: [noncestr, timestamp, signature] for the WeChat SDK's QR login. */
    static Reply wxQrcode(Req req) throws Exception {
        String nonce = sha1(req.nonce() + System.nanoTime()).substring(0, 16);
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        JsonArray a = new JsonArray();
        a.add(nonce);
        a.add(ts);
        a.add(sha1("appid=" + app("wxAppID") + "&noncestr=" + nonce + "&timestamp=" + ts));
        return req.ok(a);
    }

    /** id 98: [WeChat id text, cache file name, QR content] from stubs/data/buy/contact.json. */
    static Reply contactCode(Req req) throws Exception {
        JsonObject c = Store.json("buy/contact.json").getAsJsonObject();
        JsonArray a = new JsonArray();
        a.add("微信号：" + c.get("wechatid").getAsString());
        a.add("wxcontact_" + sha1(c.get("qrcontent").getAsString()).substring(0, 8) + ".jpg");
        a.add(c.get("qrcontent").getAsString());
        return req.ok(a);
    }

    /** id 68: [service number] = the code the app sent, kept with its device so support can find it. */
    static Reply serviceCode(Req req) {
        int code = req.intParam("servcode", 0);
        if (code < 100000 || code > 999999) {
            return req.err(1, "服务编号无效。");
        }
        SERVICE_CODES.put(String.valueOf(code), req.userid() + "/" + req.param("deviceid"));
        JsonArray a = new JsonArray();
        a.add(code);
        return req.ok(a);
    }
}
