// Stand-in for the app's backend service: start chain (login, update, ads, keys, texts, units, files).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Core {
    private Core() {}

    /** Address of a file of data/media/ on this server (the form the app gets for images, sounds, videos). */
    static String mediaUrl(String filename) {
        // Unlike the service this stands in for, every media address given out here is on the
        // reserved .example top-level domain, which public name lookup never resolves, so the app
        // reaches these files only where that host is pointed at this server. Backend then routes
        // the "/v2/Ufiles/media" path whatever the host name is.
        return "https://api.example/v2/Ufiles/media?filename=" + URLEncoder.encode(filename, StandardCharsets.UTF_8);
    }

    /** Content type by file name ending. */
    static String type(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    /** The book with this id from core/books.json; 0 means the default book; null when unknown. */
    static JsonObject book(int bookid) throws Exception {
        JsonObject all = Store.json("core/books.json").getAsJsonObject();
        int id = bookid == 0 ? all.get("default").getAsInt() : bookid;
        for (JsonElement e : all.getAsJsonArray("books"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static void register(Backend b) {
        b.on("Serve/appinfo", Core::appinfo);
        b.on("Serve/userlogin2", Core::login);
        b.on("Serve/gethwkey", r -> {
            JsonObject k = Store.json("core/app.json").getAsJsonObject().getAsJsonObject("keys");
            return r.ok(List.of(0, k.get("tts").getAsString(), k.get("ttsRegion").getAsString(),
                    k.get("dict").getAsString(), k.get("dictRegion").getAsString()));
        });
        b.on("Ufiles/gethtml", r -> {
            String f = r.param("filename");
            byte[] html = f.matches("[A-Za-z0-9_.-]+\\.html?") ? Store.bytes("core/html/" + f) : null;
            if (html == null) return r.err(2, "文件不存在");
            return r.ok(List.of(new String(html, StandardCharsets.UTF_8)));
        });
        b.on("bookdata/allunit", r -> {
            JsonObject book = book(r.intParam("bookid", -1));
            if (book == null) return r.err(3, "课本不存在");
            Store.User u = Store.user(r.userid());
            if (u != null && r.intParam("bookid", 0) > 0) u.book = r.intParam("bookid", 0);
            JsonArray units = book.getAsJsonArray("units");
            for (JsonElement e : units) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("photourl", mediaUrl(o.get("photo").getAsString()));
            }
            return r.ok(units);
        });
        b.on("bookdata/bookinfo", Core::bookinfo);
        b.on("Ufiles/media", r -> file(r.param("filename")));
        b.on("Ufiles/download", r -> {
            if (r.has("signal")) return file(r.param("filename"));
            Reply x = r.err(1, "签名错误");
            x.code = 403;
            return x;
        });
    }

    private static Reply file(String name) throws Exception {
        byte[] b = name.isEmpty() || name.contains("..") ? null : Store.bytes("media/" + name);
        return b == null ? Reply.status(404, "no file " + name) : Reply.file(b, type(name));
    }

    /** Advert, id 99: [name, bookid, grade, sem, cover, coverUrl, activated 1/0, booktype (1-based place of its type)]. */
    private static Reply bookinfo(Req r) throws Exception {
        JsonObject book = book(r.intParam("bookid", -1));
        if (book == null) return r.err(3, "课本不存在");
        int id = book.get("id").getAsInt();
        Store.User u = Store.user(r.userid());
        if (u != null) u.book = id;
        List<String> types = new ArrayList<>();
        for (JsonElement e : Store.json("core/books.json").getAsJsonObject().getAsJsonArray("books")) {
            String t = e.getAsJsonObject().get("type").getAsString();
            if (!types.contains(t)) types.add(t);
        }
        String cover = book.get("cover").getAsString();
        return r.ok(List.of(book.get("bookname").getAsString(), id, book.get("grade").getAsString(),
                book.get("sem").getAsString(), cover, mediaUrl(cover), Store.isPaid(r.userid(), id) ? 1 : 0,
                types.indexOf(book.get("type").getAsString()) + 1));
    }

    /** [[text]]: 91 the first-run tip, 92/94 the text of the login dialog. */
    private static Reply appinfo(Req r) throws Exception {
        JsonObject texts = Store.json("core/app.json").getAsJsonObject().getAsJsonObject("infos");
        JsonElement t = texts.get(String.valueOf(r.funcid()));
        if (t == null) return r.err(2, "无此信息");
        return r.ok(List.of(List.of(t.getAsString())));
    }

    /** [userid, logins, updateType, apk, updateText, checkFlag, ads, [advTime, 0, logTimes, freeCount], 0, wxAppID, aliAppID]. */
    private static Reply login(Req r) throws Exception {
        JsonObject app = Store.json("core/app.json").getAsJsonObject();
        String device = r.param("deviceid");
        Store.User u = r.userid() > 0 ? Store.user(r.userid()) : null;
        if (u == null) u = r.userid() > 0 ? Store.adopt(r.userid(), device) : Store.newUser(device);
        synchronized (u) {
            u.logins++;
        }
        // 版本：比数据中的最新版本旧则提示更新，低于强制最低版本则强制更新
        int sent = r.intParam("appversion", 0);
        JsonObject newest = null;
        for (JsonElement e : app.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (newest == null || v.get("version").getAsInt() > newest.get("version").getAsInt()) newest = v;
        }
        int update = 0;
        String apk = "", text = "";
        if (newest != null && sent < newest.get("version").getAsInt()) {
            update = sent < app.get("minVersion").getAsInt() ? 2 : 1;
            apk = newest.get("apk").getAsString();
            text = newest.get("text").getAsString();
        }
        int check = 0;
        for (JsonElement e : app.getAsJsonArray("reviewVersions"))
            if (e.getAsInt() == sent) check = 1;
        List<Object> ads = new ArrayList<>();
        if ("1".equals(r.param("advs"))) {
            for (JsonElement e : Store.json("core/ads.json").getAsJsonArray()) {
                JsonObject a = e.getAsJsonObject();
                String img = a.get("img").getAsString();
                ads.add(List.of(img, a.get("link").getAsString(), a.get("advtype").getAsInt(),
                        a.get("opentype").getAsInt(), mediaUrl(img)));
            }
        }
        List<Object> paras = List.of(app.get("advTime").getAsInt(), 0, app.get("logTimes").getAsInt(),
                app.get("freeCount").getAsInt());
        return r.ok(List.of(u.id, u.logins, update, apk, text, check, ads, paras, 0,
                app.get("wxAppID").getAsString(), app.get("aliAppID").getAsString()));
    }
}
