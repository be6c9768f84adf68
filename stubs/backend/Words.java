/**
 * Stand-in for the word service: each user's word book (userdata/wordbook_dict 103, userdata/addword 72), the
 * similar-word comparison (bookdata/wordsimilar 73), word groups (bookdata/wordgroup 74), the dictation units
 * and their words (bookdata/dictationunit 32, bookdata/dictationword 33), and the word pictures, sounds and
 * videos (Wordfiles/media). Words, groups and units come from stubs/data/words/words.json; pictures (PNG with
 * the word) and sounds (short plain WAV tones) are made here from the file name, the one video is a tiny
 * placeholder file in the same folder.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Words {
    static final String MEDIA = "https://app.wordservice.example/v2/Wordfiles/media";
    private static final Gson GSON = new Gson();
    private static Map<Integer, JsonObject> words;

    private Words() {}

    static void register(Backend b) {
        b.on("userdata/wordbook_dict", Words::wordbook);
        b.on("userdata/addword", Words::addword);
        b.on("bookdata/wordsimilar", req -> {
            JsonElement e = data().getAsJsonObject("similar").get(req.param("similarid"));
            return e == null ? req.err(1, "没有该辨析。") : req.ok(e);
        });
        b.on("bookdata/wordgroup", req -> {
            JsonElement e = data().getAsJsonObject("groups").get(req.param("groupid"));
            if (e == null) {
                return req.err(1, "没有该词组。");
            }
            JsonArray out = new JsonArray();
            out.add(e);
            return req.ok(out);
        });
        b.on("bookdata/dictationunit", Words::dictationunit);
        b.on("bookdata/dictationword", Words::dictationword);
        b.on("Wordfiles/media", Words::media);
    }

    private static JsonObject data() throws Exception {
        return Store.json("words/words.json").getAsJsonObject();
    }

    private static synchronized Map<Integer, JsonObject> words() throws Exception {
        if (words == null) {
            words = new ConcurrentHashMap<>();
            for (JsonElement e : data().getAsJsonArray("words")) {
                words.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
            }
        }
        return words;
    }

    /**
     * The user's word book (word ids in the order they were added), kept with the user of this run; a new
     * user's book starts with the sample words of the data file. Null for an unknown user.
     */
    @SuppressWarnings("unchecked")
    private static List<Integer> book(Req req) throws Exception {
        Store.User u = Store.user(req.userid());
        if (u == null) {
            return null;
        }
        synchronized (u) {
            List<Integer> ids = (List<Integer>) u.data.get("wordbook");
            if (ids == null) {
                ids = new ArrayList<>();
                for (JsonElement e : data().getAsJsonArray("start")) {
                    ids.add(e.getAsInt());
                }
                u.data.put("wordbook", ids);
            }
            return ids;
        }
    }

    /**
     * The word with this id, from the word data; an id of the dictionary's records (the Dictionary screen adds
     * its own word ids) gives the word of the same spelling here, or a plain entry made from that record.
     */
    private static synchronized JsonObject word(int id) throws Exception {
        JsonObject w = words().get(id);
        if (w != null || Store.bytes("dict/dict.json") == null) {
            return w;
        }
        JsonObject records = Store.json("dict/dict.json").getAsJsonObject().getAsJsonObject("records");
        for (Map.Entry<String, JsonElement> e : records.entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            if (n(r, "id") != id) {
                continue;
            }
            for (JsonObject mine : words().values()) {
                if (s(mine, "en").equalsIgnoreCase(e.getKey())) {
                    return mine;
                }
            }
            w = new JsonObject();
            w.addProperty("id", id);
            w.addProperty("en", e.getKey());
            w.addProperty("cn", s(r, "meaning").replace("^", "|"));
            w.addProperty("ph", s(r, "us").isEmpty() ? "" : "/" + s(r, "us") + "/");
            w.addProperty("from", "词典");
            words().put(id, w);
            return w;
        }
        return null;
    }

    private static String s(JsonObject w, String key) {
        return w.has(key) ? w.get(key).getAsString() : "";
    }

    private static int n(JsonObject w, String key) {
        return w.has(key) ? w.get(key).getAsInt() : 0;
    }

    private static String url(String file) {
        return MEDIA + "?filename=" + file;
    }

    /** [page, page_size, total, startindex (1 = the page's first row), rows]. */
    private static Reply wordbook(Req req) throws Exception {
        int page = Math.max(1, req.intParam("pageindex", 1));
        int size = Math.max(1, req.intParam("pagesize", 20));
        List<Integer> book = book(req);
        if (book == null) {
            return req.err(1, "用户不存在。");
        }
        List<Integer> ids;
        synchronized (book) {
            ids = new ArrayList<>(book);
        }
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, ids.size()); i++) {
            rows.add(row(words().get(ids.get(i))));
        }
        JsonArray out = new JsonArray();
        out.add(page);
        out.add(size);
        out.add(ids.size());
        out.add(1);
        out.add(rows);
        return req.ok(out);
    }

    private static JsonArray row(JsonObject w) {
        int id = n(w, "id");
        String a0 = "w" + id + "_0.wav", a1 = "w" + id + "_1.wav";
        StringBuilder exUrls = new StringBuilder();
        if (!s(w, "example_audio").isEmpty()) {
            for (String f : s(w, "example_audio").split("##")) {
                exUrls.append(exUrls.length() > 0 ? "##" : "").append(f.equals("\\") ? "\\" : url(f));
            }
        }
        JsonArray r = new JsonArray();
        r.add(id);
        r.add(s(w, "en"));
        r.add(s(w, "cn"));
        r.add(s(w, "ph"));
        r.add(a0);
        r.add(url(a0));
        r.add(a1);
        r.add(url(a1));
        r.add(s(w, "video"));
        r.add(s(w, "video").isEmpty() ? "" : MEDIA + "?kind=video");
        r.add("p" + id + ".png");
        r.add(url("p" + id + ".png"));
        for (String k : new String[]{"antonym", "synonym", "derived", "collocation", "example", "example_audio"}) {
            r.add(s(w, k));
        }
        r.add(exUrls.toString());
        for (String k : new String[]{"spelling", "forms", "note", "difference", "wordgroup"}) {
            r.add(s(w, k));
        }
        r.add(n(w, "similar_id"));
        r.add(n(w, "wordgroup_id"));
        for (String k : new String[]{"wordfun", "wordroot", "prefix", "suffix", "from"}) {
            r.add(s(w, k));
        }
        return r;
    }

    /**
     * Adds a word to the user's book, or removes it when unitid is -100 (the word book's own unit). The app
     * reads the message: "OK" is success, anything else is shown as a failure.
     */
    private static Reply addword(Req req) throws Exception {
        JsonObject w = word(req.intParam("wordid", 0));
        List<Integer> ids = book(req);
        String msg;
        if (ids == null) {
            return req.err(1, "用户不存在。");
        } else if (w == null) {
            msg = "没有这个单词。";
        } else {
            int wordid = n(w, "id");
            synchronized (ids) {
                if (req.intParam("unitid", 0) == -100) {
                    msg = ids.remove(Integer.valueOf(wordid)) ? "OK" : "单词不在单词本中。";
                } else {
                    if (!ids.contains(wordid)) {
                        ids.add(wordid);
                    }
                    msg = "OK";
                }
            }
        }
        JsonArray out = new JsonArray();
        out.add(0);
        out.add(msg);
        out.add(GSON.toJsonTree(req.funcid()));
        out.add(GSON.toJsonTree(req.nonce()));
        out.add(new JsonArray());
        return Reply.json(out.toString());
    }

    /** Rows [usertype, unitid, description] of the book's units: free units 1, the others 101 when the book is paid, else 0 (locked). */
    private static Reply dictationunit(Req req) throws Exception {
        JsonObject book = Core.book(req.intParam("bookid", 0));
        if (book == null) {
            return req.err(3, "课本不存在");
        }
        boolean paid = Store.isPaid(req.userid(), req.intParam("bookid", 0));
        JsonArray rows = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("units")) {
            JsonObject u = e.getAsJsonObject();
            if (n(u, "book") != n(book, "id")) {
                continue;
            }
            JsonArray r = new JsonArray();
            r.add(n(u, "free") > 0 ? 1 : paid ? 101 : 0);
            r.add(n(u, "id"));
            r.add(s(u, "name") + "（" + u.getAsJsonArray("words").size() + "词）");
            rows.add(r);
        }
        return req.ok(rows);
    }

    /** Rows [en, phonetic, cn, file0, url0, file1, url1] of an unlocked unit. */
    private static Reply dictationword(Req req) throws Exception {
        int unitid = req.intParam("unitid", 0);
        boolean paid = Store.isPaid(req.userid(), req.intParam("bookid", 0));
        for (JsonElement e : data().getAsJsonArray("units")) {
            JsonObject u = e.getAsJsonObject();
            if (n(u, "id") != unitid) {
                continue;
            }
            if (n(u, "free") <= 0 && !paid) {
                return req.err(2, "该单元尚未解锁。");
            }
            JsonArray rows = new JsonArray();
            for (JsonElement id : u.getAsJsonArray("words")) {
                JsonObject w = words().get(id.getAsInt());
                String a0 = "w" + id.getAsInt() + "_0.wav", a1 = "w" + id.getAsInt() + "_1.wav";
                JsonArray r = new JsonArray();
                r.add(s(w, "en"));
                r.add(s(w, "ph"));
                r.add(s(w, "cn").replace("|", "；"));
                r.add(a0);
                r.add(url(a0));
                r.add(a1);
                r.add(url(a1));
                rows.add(r);
            }
            return req.ok(rows);
        }
        return req.err(1, "没有该单元。");
    }

    /** Pictures and sounds are made from the name; the video is the placeholder file in stubs/data/words. */
    private static Reply media(Req req) throws Exception {
        String name = req.param("filename");
        if (!name.matches("[a-z]\\d+(_\\d+)?\\.(png|wav|mp4)")) {
            return Reply.status(404, "no such file");
        }
        if (name.endsWith(".mp4")) {
            byte[] v = Store.bytes("words/" + name);
            return v == null ? Reply.status(404, "no such file") : Reply.file(v, "video/mp4");
        }
        int seed = Integer.parseInt(name.replaceAll("\\D", ""));
        return name.endsWith(".png") ? Reply.file(picture(seed), "image/png") : Reply.file(tone(seed), "audio/wav");
    }

    /** A 96x72 PNG in a colour of its own, with the word written on it. */
    static byte[] picture(int seed) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int id = seed;
        JsonObject w = words().get(id);
        BufferedImage img = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.13f) % 1f, 0.45f, 0.95f));
        g.fillRect(0, 0, 96, 72);
        try {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
            g.drawString(w == null ? String.valueOf(id) : s(w, "en"), 6, 42);
        } catch (Throwable noFonts) {
            // 没有字体时只留色块
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A quarter-second plain tone, 8 kHz 8-bit mono WAV; the pitch follows the number in the name. */
    static byte[] tone(int seed) {
        int rate = 8000, len = rate / 4;
        double hz = 330 + (seed % 40) * 15;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + len, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        writeAscii(out, "data");
        writeInt(out, len, 4);
        for (int i = 0; i < len; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) {
            out.write(c);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }
}
