// Stand-in for the app's backend service: Video area (song lists, subtitle lines, song files,
// favourites per user, find by keyword, follow-read scoring of an uploaded recording).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Video {
    private Video() {}

    /** Where the app fetches a song file; the app appends "&filename=<file>". */
    static String songUrl(int videoid) {
        return "https://app.songhost.example/v2/Lesson/songfile?videoid=" + videoid;
    }

    static void register(Backend b) {
        // 80: [id, name, fileName, fileURL, mediaType, script, part, subName] of one unit
        b.on("Lesson/videolist", r -> {
            int unit = r.intParam("unitid", 0);
            List<Object> rows = new ArrayList<>();
            for (JsonObject s : songs(r))
                if (s.get("unit").getAsInt() == unit) rows.add(row(s));
            return r.ok(rows);
        });
        // 81: [trackId, start s, end s (0 = to the end), textEn, readText, textCn, ifRead]
        b.on("Lesson/videotrack", r -> {
            JsonObject s = song(r.intParam("videoid", 0));
            List<Object> rows = new ArrayList<>();
            if (s != null) {
                JsonArray lines = s.getAsJsonArray("lines");
                for (int i = 0; i < lines.size(); i++) {
                    JsonArray l = lines.get(i).getAsJsonArray();
                    String en = l.get(2).getAsString();
                    rows.add(List.of(s.get("id").getAsInt() * 10 + i + 1, l.get(0).getAsDouble(), l.get(1).getAsDouble(),
                            en, plain(en), l.get(3).getAsString(), l.get(4).getAsInt()));
                }
            }
            return r.ok(rows);
        });
        b.on("Lesson/songfile", r -> {
            JsonObject s = song(r.intParam("videoid", 0));
            if (s == null) return Reply.status(404, "no song " + r.param("videoid"));
            String f = s.get("type").getAsInt() == 1 ? "song.mp3" : "song.mp4";
            return Reply.file(Store.bytes("video/" + f), Core.type(f));
        });
        // 107: the book's songs whose name, sub-name or line texts hold the keyword
        b.on("Lesson/findsong", r -> {
            String q = r.param("querystring").trim().toLowerCase(Locale.ROOT);
            List<Object> rows = new ArrayList<>();
            if (q.isEmpty()) return r.ok(rows);
            Set<Integer> units = units(r.intParam("bookid", 0));
            for (JsonObject s : songs(r)) {
                if (!units.contains(s.get("unit").getAsInt())) continue;
                StringBuilder text = new StringBuilder(s.get("name").getAsString()).append('\n').append(s.get("sub").getAsString());
                for (JsonElement l : s.getAsJsonArray("lines"))
                    text.append('\n').append(plain(l.getAsJsonArray().get(2).getAsString()))
                            .append('\n').append(l.getAsJsonArray().get(3).getAsString());
                if (text.toString().toLowerCase(Locale.ROOT).contains(q)) rows.add(row(s));
            }
            return r.ok(rows);
        });
        // 106: adds a favourite; from the favourites list (unitid -200) removes it. Reply message "OK" when done.
        b.on("userdata/addvideo", r -> {
            JsonObject s = song(r.intParam("videoid", 0));
            if (s == null) return r.err(4, "歌曲不存在");
            Map<Integer, String> favs = favourites(r.userid());
            boolean done;
            synchronized (favs) {
                if (r.intParam("unitid", 0) == -200) {
                    done = favs.remove(s.get("id").getAsInt()) != null;
                } else {
                    favs.putIfAbsent(s.get("id").getAsInt(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    done = true;
                }
            }
            JsonArray a = new JsonArray();
            a.add(0);
            a.add(done ? "OK" : "NOTFOUND");
            a.add(r.funcid());
            a.add(r.nonce());
            a.add(new JsonArray());
            return Reply.json(a.toString());
        });
        // 105: [pageIndex, pageSize, recCount, pageCount, rows + addTime]; page size 0 = all in one page
        b.on("userdata/videobook", r -> {
            Set<Integer> units = units(r.intParam("bookid", 0));
            List<Object> all = new ArrayList<>();
            Map<Integer, String> favs = favourites(r.userid());
            synchronized (favs) {
                for (Map.Entry<Integer, String> e : favs.entrySet()) {
                    JsonObject s = song(e.getKey());
                    if (s == null || !units.contains(s.get("unit").getAsInt())) continue;
                    List<Object> row = new ArrayList<>(row(s));
                    row.add(e.getValue());
                    all.add(row);
                }
            }
            int index = Math.max(0, r.intParam("pageindex", 0)), size = Math.max(0, r.intParam("pagesize", 0));
            int pages = all.isEmpty() ? 0 : (size == 0 ? 1 : (all.size() + size - 1) / size);
            List<Object> page = size == 0 ? all : all.subList(Math.min(all.size(), index * size), Math.min(all.size(), (index + 1) * size));
            return r.ok(List.of(index, size, all.size(), pages, page));
        });
        // 21: [grade 0-100 ("-1.0" = no usable recording), comment, shields 0-5] from the recording itself
        b.on("Ufiles/audioscore", r -> {
            double[] g = grade(r.fileBytes, r.param("text"));
            if (g == null) return r.ok(List.of("-1.0", "没有收到录音。", 0));
            String comment = g[0] >= 85 ? "非常棒！" : g[0] >= 70 ? "很好，继续加油！" : g[0] >= 40 ? "还可以，声音再大一点、完整一点。"
                    : g[0] > 0 ? "声音太小或太短了。" : "没有听到声音，请再试一次。";
            return r.ok(List.of(String.format(Locale.ROOT, "%.1f", g[0]), comment, (int) Math.round(g[0] / 20)));
        });
    }

    /**
     * Loudness and length of the speech in a WAV (or raw 16-bit 16 kHz mono PCM) recording, against
     * the time the text needs: {grade 0-100}. Null when there is no recording.
     */
    static double[] grade(byte[] f, String text) {
        if (f == null || f.length < 2) return null;
        ByteBuffer bb = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 16000, channels = 1, bits = 16, start = 0, len = f.length;
        if (f.length >= 12 && new String(f, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            int p = 12;
            len = 0;
            while (p + 8 <= f.length) {
                String id = new String(f, p, 4, StandardCharsets.ISO_8859_1);
                int size = bb.getInt(p + 4);
                if (id.equals("fmt ") && p + 24 <= f.length) {
                    channels = Math.max(1, bb.getShort(p + 10));
                    rate = Math.max(1, bb.getInt(p + 12));
                    bits = bb.getShort(p + 22);
                } else if (id.equals("data")) {
                    start = p + 8;
                    len = Math.max(0, Math.min(size < 0 ? Integer.MAX_VALUE : size, f.length - start));
                    break;
                }
                p += 8 + Math.max(0, size) + (size & 1);
            }
        }
        if (bits != 16) return null;
        int frame = Math.max(1, rate * channels / 50); // 20 ms of samples
        int samples = len / 2, voiced = 0;
        double loud = 0;
        for (int i = 0; i + frame <= samples; i += frame) {
            double sum = 0;
            for (int j = 0; j < frame; j++) {
                double v = bb.getShort(start + 2 * (i + j));
                sum += v * v;
            }
            double rms = Math.sqrt(sum / frame);
            if (rms > 500) {
                voiced++;
                loud += rms;
            }
        }
        if (voiced == 0) return new double[]{0};
        double seconds = voiced * 0.02;
        int words = Math.max(1, plain(text).trim().split("\\s+").length);
        double need = Math.max(0.6, words * 0.35);
        double cover = Math.min(1, seconds / need);
        double db = 20 * Math.log10(loud / voiced / 32768);
        double level = Math.max(0, Math.min(1, (db + 40) / 25)); // -40 dBFS .. -15 dBFS
        return new double[]{Math.round(1000 * (0.7 * cover + 0.3 * level)) / 10.0};
    }

    private static List<Object> row(JsonObject s) {
        int id = s.get("id").getAsInt();
        int type = s.get("type").getAsInt();
        return List.of(id, s.get("name").getAsString(), "s" + id + (type == 1 ? ".mp3" : ".mp4"), songUrl(id), type,
                s.get("script").getAsString(), 1, s.get("sub").getAsString());
    }

    /** Songs filtered by the list parameters videoonly (1 = videos only) and mediatype (-1 = any). */
    private static List<JsonObject> songs(Req r) throws Exception {
        int videoonly = r.intParam("videoonly", 0), type = r.intParam("mediatype", -1);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Store.json("video/songs.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            int t = s.get("type").getAsInt();
            if ((videoonly == 1 && t != 0) || (type >= 0 && t != type)) continue;
            out.add(s);
        }
        return out;
    }

    private static JsonObject song(int id) throws Exception {
        for (JsonElement e : Store.json("video/songs.json").getAsJsonArray())
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static Set<Integer> units(int bookid) throws Exception {
        Set<Integer> ids = new HashSet<>();
        JsonObject book = Core.book(bookid);
        if (book != null)
            for (JsonElement e : book.getAsJsonArray("units")) ids.add(e.getAsJsonObject().get("_id").getAsInt());
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, String> favourites(int userid) {
        return (Map<Integer, String>) Store.state.computeIfAbsent("video.favourites." + userid, k -> new LinkedHashMap<Integer, String>());
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
