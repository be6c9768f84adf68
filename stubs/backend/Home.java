// Stand-in for the app's backend service: Home area (textbook choice, app market, app update from the settings).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Home {
    private Home() {}

    static void register(Backend b) {
        b.on("bookdata/getddbooktype", Home::booktypes);
        b.on("bookdata/getddbooklist", Home::booklist);
        b.on("Ufiles/marketapp", Home::marketapp);
        b.on("Ufiles/wxlink", Home::wxlink);
        b.on("Ufiles/maxversion", Home::maxversion);
        // the app's browser download names this path without /v2 (sysInfo.java)
        b.on("app.kids-media.example/Ufiles/downloadmax", Home::downloadmax);
    }

    private static JsonArray books() throws Exception {
        return Store.json("core/books.json").getAsJsonObject().getAsJsonArray("books");
    }

    /** id 61: [type, bookname] rows, the names of one type next to each other, types in order of first use. */
    private static Reply booktypes(Req r) throws Exception {
        Map<String, List<String>> types = new LinkedHashMap<>();
        for (JsonElement e : books()) {
            JsonObject o = e.getAsJsonObject();
            List<String> names = types.computeIfAbsent(o.get("type").getAsString(), k -> new ArrayList<>());
            String name = o.get("bookname").getAsString();
            if (!names.contains(name)) names.add(name);
        }
        List<Object> rows = new ArrayList<>();
        types.forEach((type, names) -> names.forEach(n -> rows.add(List.of(type, n))));
        return r.ok(rows);
    }

    /** id 62: the editions of the book name asked for: [name, id, grade, sem, cover, coverUrl, showname, saleprice]. */
    private static Reply booklist(Req r) throws Exception {
        String name = r.param("bookname");
        List<Object> rows = new ArrayList<>();
        for (JsonElement e : books()) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("bookname").getAsString().equals(name)) continue;
            String cover = o.get("cover").getAsString();
            String grade = o.get("grade").getAsString(), sem = o.get("sem").getAsString();
            rows.add(List.of(name, o.get("id").getAsInt(), grade, sem, cover, Core.mediaUrl(cover),
                    name + " " + grade + sem, o.get("saleprice").getAsInt()));
        }
        if (rows.isEmpty()) return r.err(3, "没有这本课本");
        return r.ok(rows);
    }

    /** id 34: [package, title, intro, version, file, fileUrl, "shot##shot", "shotUrl##shotUrl"]. */
    private static Reply marketapp(Req r) throws Exception {
        List<Object> rows = new ArrayList<>();
        for (JsonElement e : Store.json("home/market.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            List<String> shots = new ArrayList<>(), urls = new ArrayList<>();
            for (JsonElement s : o.getAsJsonArray("shots")) {
                shots.add(s.getAsString());
                urls.add(Core.mediaUrl(s.getAsString()));
            }
            String file = o.get("file").getAsString();
            rows.add(List.of(o.get("package").getAsString(), o.get("title").getAsString(), o.get("intro").getAsString(),
                    o.get("version").getAsString(), file, Core.mediaUrl(file), String.join("##", shots), String.join("##", urls)));
        }
        return r.ok(rows);
    }

    /** The download page of one app of the market (opened in a browser). */
    private static Reply wxlink(Req r) throws Exception {
        for (JsonElement e : Store.json("home/market.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("package").getAsString().equals(r.param("appid"))) continue;
            String html = "<html><head><meta charset=\"utf-8\"><title>" + o.get("title").getAsString() + "</title></head><body><h1>"
                    + o.get("title").getAsString() + "</h1><p>" + o.get("intro").getAsString() + "</p><p><a href=\""
                    + Core.mediaUrl(o.get("file").getAsString()) + "\">下载安装包</a></p></body></html>";
            return Reply.file(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        return Reply.status(404, "no app " + r.param("appid"));
    }

    /** id 90: [[innerVersion, apk]] of the newest build; the apk name is empty when the version sent is not older. */
    private static Reply maxversion(Req r) throws Exception {
        JsonObject v = Store.json("home/version.json").getAsJsonObject();
        boolean newer = r.intParam("appversion", 0) < v.get("version").getAsInt();
        return r.ok(List.of(List.of(v.get("inner").getAsInt(), newer ? v.get("apk").getAsString() : "")));
    }

    /** Browser download of the newest build, signed; a page saying so when the inner version sent is not older. */
    private static Reply downloadmax(Req r) throws Exception {
        if (!r.has("signal") || !Backend.signed(r)) return Reply.status(403, "签名错误");
        JsonObject v = Store.json("home/version.json").getAsJsonObject();
        if (r.intParam("innerversion", 0) >= v.get("inner").getAsInt()) {
            return Reply.file("<html><body>已是最新版本。</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        byte[] apk = Store.bytes("media/" + v.get("apk").getAsString());
        return apk == null ? Reply.status(404, "no file") : Reply.file(apk, Core.type(".apk"));
    }
}
