// Stand-in for the app's backend service, Dict area: dictionary (78, 104), translator texts/recordings/photos
// (35, 69, 36, 37, 41), speech audio, and a plain stand-in for Microsoft Translator and Speech (by host name).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

final class Dict {
    private Dict() {}

    private static final String DICT_HOST = "https://api.dictservice.example/v2/";
    private static final String APP_HOST = "https://app.service.example/v2/";
    private static final String MS = "api.cognitive.microsofttranslator.com";
    private static final Map<String, byte[]> speechCache = new ConcurrentHashMap<>();

    static void register(Backend b) {
        b.on("Ufiles2/newdict", Dict::newdict);
        b.on("Picturedict/dicttranslate", Dict::dict104);
        b.on("Picturedict/wordimg", r -> Reply.file(wordImage(r.param("word")), "image/png"));
        b.on("Picturedict/wordvideo", r -> Reply.file(Store.bytes("video/song.mp4"), "video/mp4"));
        b.on("Ufiles2/speech", r -> {
            byte[] wav = speak(r.param("text"), r.param("lang"), false);
            return wav == null ? Reply.status(503, "no speech engine") : Reply.file(wav, "audio/wav");
        });
        b.on("Ufiles2/translatetext", r -> textReply(r, translate(r.param("usrtext"), "zh".equals(r.param("target")))));
        b.on("Ufiles2/chattext", r -> {
            String answer = chat(r.param("usrtext"), "zh".equals(r.param("target")));
            // 69：只要聊天文字，由应用翻译成英文再朗读；35：文字和它的语音一起回（应用把语音存进它给的目录）
            return r.funcid() == 69 ? r.ok(List.of(0, answer)) : withSpeech(r, answer);
        });
        b.on("Ufiles2/translateaudio", r -> {
            String heard = hear(r.fileBytes, "zh".equals(r.param("source")));
            return heard == null ? r.ok(List.of(1, "")) : textReply(r, translate(heard, "zh".equals(r.param("target"))));
        });
        b.on("Ufiles2/chataudio", r -> {
            String heard = hear(r.fileBytes, "zh".equals(r.param("source")));
            return heard == null ? r.ok(List.of(1, "")) : textReply(r, chat(heard, "zh".equals(r.param("target"))));
        });
        b.on("Ufiles2/translateimg", Dict::translateimg);
        b.on("Ufiles2/chatimg", r -> {
            Photo p = photo(r.fileBytes);
            if (p == null) return r.ok(List.of(1, ""));
            boolean zh = "zh".equals(r.param("target"));
            String zhName = translate(p.color, true);
            return textReply(r, zh ? "这是一张" + zhName + "为主的图片，宽" + p.w + "高" + p.h + "。"
                    : "It is a " + p.color + " picture, " + p.w + " by " + p.h + ".");
        });

        // Microsoft Translator / Speech stand-in
        b.on(MS + "/dictionary/lookup", r -> ms(r, Dict::lookup));
        b.on(MS + "/dictionary/examples", r -> ms(r, Dict::examples));
        b.on(MS + "/translate", r -> ms(r, Dict::msTranslate));
        try {
            JsonObject k = keys();
            for (String region : new String[] {k.get("ttsRegion").getAsString(), k.get("dictRegion").getAsString()}) {
                b.on(region + ".tts.speech.microsoft.com/cognitiveservices/v1", r -> ms(r, Dict::tts));
                b.on(region + ".stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1", r -> ms(r, Dict::stt));
            }
        } catch (Exception e) {
            Store.log("dict: no speech regions: " + e);
        }
    }

    private static JsonObject data() throws Exception { return Store.json("dict/dict.json").getAsJsonObject(); }

    private static JsonObject keys() throws Exception {
        return Store.json("core/app.json").getAsJsonObject().getAsJsonObject("keys");
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String speechUrl(String host, String text, String lang) {
        return host + "Ufiles2/speech?lang=" + lang + "&text=" + enc(text);
    }

    /** [ttsKey, ttsRegion, dictKey, dictRegion, record?]: a word of the local data gives its record. */
    private static Reply newdict(Req r) throws Exception {
        JsonObject k = keys();
        List<Object> out = new ArrayList<>(List.of(k.get("tts").getAsString(), k.get("ttsRegion").getAsString(),
                k.get("dict").getAsString(), k.get("dictRegion").getAsString()));
        String word = r.param("word").trim().toLowerCase();
        JsonObject rec = data().getAsJsonObject("records").getAsJsonObject(word);
        if (rec != null) out.add(record(word, rec));
        return r.ok(out);
    }

    private static List<Object> record(String w, JsonObject o) {
        String[] s = new String[28];
        java.util.Arrays.fill(s, "");
        s[0] = str(o, "us");
        s[1] = str(o, "uk");
        s[2] = w + ".wav";
        s[3] = speechUrl(DICT_HOST, w, "en");
        s[4] = w + ".png";
        s[5] = DICT_HOST + "Picturedict/wordimg?word=" + enc(w);
        s[6] = w + ".mp4";
        s[7] = DICT_HOST + "Picturedict/wordvideo?word=" + enc(w);
        s[9] = str(o, "meaning");
        List<String> lines = new ArrayList<>(), files = new ArrayList<>(), urls = new ArrayList<>();
        JsonArray ex = o.has("examples") ? o.getAsJsonArray("examples") : new JsonArray();
        for (int i = 0; i < ex.size(); i++) {
            JsonArray e = ex.get(i).getAsJsonArray();
            String en = e.get(0).getAsString();
            lines.add(en + "##" + e.get(1).getAsString());
            files.add(w + "_ex" + (i + 1) + ".wav");
            urls.add(speechUrl(DICT_HOST, en.replaceAll("</?u>", ""), "en"));
        }
        s[10] = String.join("\r\n", lines);
        s[11] = String.join("##", files);
        s[12] = String.join("##", urls);
        s[13] = str(o, "syllable");
        s[14] = str(o, "variable");
        String[] lists = {"synonym", "antonym", "homophone"};
        for (int i = 0; i < lists.length; i++) {
            List<String> l = new ArrayList<>();
            if (o.has(lists[i])) for (JsonElement e : o.getAsJsonArray(lists[i])) l.add(e.getAsString());
            s[15 + i] = String.join("##", l);
        }
        String[] texts = {"etymon", "root", "prefix", "suffix", "collocation", "mnemonics", "distinguish", "phonics", "fun"};
        for (int i = 0; i < texts.length; i++) s[18 + i] = str(o, texts[i]);
        List<Object> rec = new ArrayList<>(List.of(s).subList(0, 27));
        rec.add(o.get("id").getAsInt());
        return rec;
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    /** The server dictionary: rectype 1 (English) or 0 (Chinese) from the data, else 2 (not found). */
    private static Reply dict104(Req r) throws Exception {
        String word = r.param("word").trim();
        JsonElement e = data().getAsJsonObject("dict104").get(word.toLowerCase());
        if (e == null) return r.ok(List.of(2, List.of(word, "", "", "")));
        JsonArray a = e.getAsJsonArray();
        JsonArray head = a.get(1).getAsJsonArray();
        head.set(a.get(0).getAsInt() == 1 ? 1 : 3, new com.google.gson.JsonPrimitive(speechUrl(DICT_HOST, word, a.get(0).getAsInt() == 1 ? "en" : "zh")));
        return r.ok(a);
    }

    /** [0, text, audioName, audioURL]: the answer and where to fetch its speech. */
    private static Reply textReply(Req r, String text) {
        if (text == null || text.trim().isEmpty()) return r.ok(List.of(1, ""));
        String lang = hasChinese(text) ? "zh" : "en";
        return r.ok(List.of(0, text, "r" + r.nonce().replaceAll("[^A-Za-z0-9]", "") + ".wav", speechUrl(APP_HOST, text, lang)));
    }

    /** multipart/mixed: the envelope [0, text, "", ""] and the text's speech as a file part. */
    private static Reply withSpeech(Req r, String text) throws Exception {
        byte[] wav = speak(text, hasChinese(text) ? "zh" : "en", false);
        if (wav == null) return r.ok(List.of(0, text, "", ""));
        String name = "c" + r.nonce().replaceAll("[^A-Za-z0-9]", "") + ".wav";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--dictpart\r\nContent-Type: application/json; charset=utf-8\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(r.ok(List.of(0, text, "", "")).body);
        out.write(("\r\n--dictpart\r\nContent-Type: audio/wav\r\nContent-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(wav);
        out.write("\r\n--dictpart--\r\n".getBytes(StandardCharsets.UTF_8));
        return Reply.file(out.toByteArray(), "multipart/mixed; boundary=dictpart");
    }

    // ---- word list translation and chat ----

    static boolean hasChinese(String s) { return s.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN); }

    private static final String[][] PUNCT = {{".", "。"}, {",", "，"}, {"!", "！"}, {"?", "？"}};

    /** Greedy longest match over the word list: English words to Chinese, or Chinese characters to English words. */
    static String translate(String text, boolean toZh) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : data().getAsJsonObject("words").entrySet()) {
            if (toZh) map.put(e.getKey(), e.getValue().getAsString());
            else map.putIfAbsent(e.getValue().getAsString(), e.getKey());
        }
        StringBuilder out = new StringBuilder();
        if (toZh) {
            Matcher m = Pattern.compile("[A-Za-z']+|[^A-Za-z'\\s]").matcher(text);
            List<String> toks = new ArrayList<>();
            while (m.find()) toks.add(m.group());
            for (int i = 0; i < toks.size(); ) {
                int n = Math.min(5, toks.size() - i);
                for (; n > 0; n--) {
                    String key = String.join(" ", toks.subList(i, i + n)).toLowerCase();
                    if (map.containsKey(key)) break;
                }
                if (n > 0) {
                    out.append(map.get(String.join(" ", toks.subList(i, i + n)).toLowerCase()));
                    i += n;
                    continue;
                }
                String t = toks.get(i++);
                for (String[] p : PUNCT) if (p[0].equals(t)) t = p[1];
                if (t.matches("[A-Za-z'].*") && out.length() > 0 && String.valueOf(out.charAt(out.length() - 1)).matches("[A-Za-z']")) out.append(' ');
                out.append(t);
            }
            return out.toString();
        }
        for (int i = 0; i < text.length(); ) {
            Matcher ascii = Pattern.compile("[A-Za-z0-9']+").matcher(text).region(i, text.length());
            String word = null;
            if (ascii.lookingAt()) {
                word = ascii.group();
                i = ascii.end();
            } else {
                for (int n = Math.min(8, text.length() - i); n > 0; n--) {
                    word = map.get(text.substring(i, i + n));
                    if (word != null) {
                        i += n;
                        break;
                    }
                }
            }
            if (word == null) {
                String c = text.substring(i, ++i);
                for (String[] p : PUNCT) if (p[1].equals(c)) c = p[0];
                if (!c.isBlank()) out.append(c);
                continue;
            }
            if (out.length() > 0) out.append(' ');
            out.append(word);
        }
        String s = out.toString().replaceAll("\\bi\\b", "I");
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The chat bot: the first rule whose key the text holds, else an answer that repeats the text. */
    static String chat(String text, boolean zh) throws Exception {
        String low = text.toLowerCase();
        for (JsonElement e : data().getAsJsonArray("chat")) {
            JsonObject rule = e.getAsJsonObject();
            for (JsonElement k : rule.getAsJsonArray("keys"))
                if (low.contains(k.getAsString())) return rule.get(zh ? "zh" : "en").getAsString();
        }
        return zh ? "你说的是“" + text + "”，我们再聊点别的吧。" : "You said \"" + text + "\". Tell me more.";
    }

    // ---- recordings: a plain recogniser: silence is nothing; otherwise the phrase of the data whose spoken
    // length (espeak-ng) is nearest to the recording's voiced length ----

    static String hear(byte[] wav, boolean zh) throws Exception {
        int ms = voicedMs(wav);
        if (ms <= 0) return null;
        String best = null;
        int bestD = Integer.MAX_VALUE;
        for (JsonElement e : data().getAsJsonObject("heard").getAsJsonArray(zh ? "zh" : "en")) {
            byte[] said = speak(e.getAsString(), zh ? "zh" : "en", false);
            if (said == null) continue; // no speech engine: nothing to compare with
            int d = Math.abs(voicedMs(said) - ms);
            if (best == null || d < bestD) {
                best = e.getAsString();
                bestD = d;
            }
        }
        return best;
    }

    /** Milliseconds of 20 ms frames of a 16-bit PCM WAV whose loudness (RMS) is above 500. */
    static int voicedMs(byte[] wav) {
        if (wav == null || wav.length < 44) return 0;
        ByteBuffer bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = bb.getInt(24), pos = 12, start = -1, len = 0;
        while (pos + 8 <= wav.length) {
            int size = bb.getInt(pos + 4);
            if (new String(wav, pos, 4, StandardCharsets.ISO_8859_1).equals("data")) {
                start = pos + 8;
                len = Math.min(size < 0 ? Integer.MAX_VALUE : size, wav.length - start);
                break;
            }
            pos += 8 + Math.max(0, size);
        }
        if (start < 0 || rate <= 0) return 0;
        int frame = Math.max(1, rate / 50), voiced = 0;
        for (int f = start; f + frame * 2 <= start + len; f += frame * 2) {
            double sum = 0;
            for (int i = 0; i < frame; i++) {
                double v = bb.getShort(f + i * 2);
                sum += v * v;
            }
            if (Math.sqrt(sum / frame) > 500) voiced++;
        }
        return voiced * 20;
    }

    // ---- photos: the main colour of the upload, its box, and its name ----

    static final class Photo {
        String color;
        int w, h, x0, y0, x1, y1;
    }

    static Photo photo(byte[] img) throws Exception {
        if (img == null) return null;
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(img));
        if (bi == null) return null;
        JsonObject colors = data().getAsJsonObject("colors");
        List<String> names = new ArrayList<>(colors.keySet());
        int[] count = new int[names.size()];
        String[] at = new String[bi.getWidth() * bi.getHeight()];
        for (int y = 0; y < bi.getHeight(); y++)
            for (int x = 0; x < bi.getWidth(); x++) {
                int p = bi.getRGB(x, y), best = 0;
                long bestD = Long.MAX_VALUE;
                for (int i = 0; i < names.size(); i++) {
                    int c = Integer.parseInt(colors.get(names.get(i)).getAsString(), 16);
                    long d = sq((p >> 16 & 255) - (c >> 16 & 255)) + sq((p >> 8 & 255) - (c >> 8 & 255)) + sq((p & 255) - (c & 255));
                    if (d < bestD) {
                        bestD = d;
                        best = i;
                    }
                }
                count[best]++;
                at[y * bi.getWidth() + x] = names.get(best);
            }
        int top = 0;
        for (int i = 1; i < count.length; i++) if (count[i] > count[top]) top = i;
        Photo p = new Photo();
        p.color = names.get(top);
        p.w = bi.getWidth();
        p.h = bi.getHeight();
        p.x0 = p.w;
        p.y0 = p.h;
        for (int i = 0; i < at.length; i++)
            if (at[i].equals(p.color)) {
                p.x0 = Math.min(p.x0, i % p.w);
                p.x1 = Math.max(p.x1, i % p.w);
                p.y0 = Math.min(p.y0, i / p.w);
                p.y1 = Math.max(p.y1, i / p.w);
            }
        return p;
    }

    private static long sq(int v) { return (long) v * v; }

    /** 37: [0, [{TargetText, X, Y, W, H}], uploaded file name]; [1, text] when the colour has no translation. */
    private static Reply translateimg(Req r) throws Exception {
        Photo p = photo(r.fileBytes);
        if (p == null) return r.ok(List.of(2, ""));
        boolean toZh = "zh".equals(r.param("target"));
        String zhName = translate(p.color, true);
        if (hasChinese(zhName) == false) return r.ok(List.of(1, p.color));
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("TargetText", toZh ? zhName : p.color);
        box.put("X", p.x0);
        box.put("Y", p.y0);
        box.put("W", p.x1 - p.x0 + 1);
        box.put("H", p.y1 - p.y0 + 1);
        return r.ok(List.of(0, List.of(box), r.fileName));
    }

    private static byte[] wordImage(String word) throws Exception {
        JsonObject rec = data().getAsJsonObject("records").getAsJsonObject(word.toLowerCase());
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(rec == null ? "9E9E9E" : rec.get("color").getAsString(), 16)));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillOval(50, 15, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- speech: espeak-ng makes real audio from the text ----

    static byte[] speak(String text, String lang, boolean mp3) throws Exception {
        String key = lang + (mp3 ? ".mp3:" : ".wav:") + text;
        byte[] cached = speechCache.get(key);
        if (cached != null) return cached;
        File wav = File.createTempFile("tts", ".wav");
        File out = new File(wav.getPath().replace(".wav", ".mp3"));
        try {
            if (!run("espeak-ng", "-v", lang.startsWith("zh") ? "cmn" : "en-us", "-w", wav.getPath(), text)) return null;
            byte[] b = mp3 && run("lame", "--quiet", wav.getPath(), out.getPath()) ? Files.readAllBytes(out.toPath()) : Files.readAllBytes(wav.toPath());
            speechCache.put(key, b);
            return b;
        } finally {
            wav.delete();
            out.delete();
        }
    }

    private static boolean run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Microsoft Translator and Speech stand-in ----

    interface MsHandler { Reply handle(Req r, String body) throws Exception; }

    /** Checks the subscription key (one the backend hands out) and un-gzips the body when the request says so. */
    private static Reply ms(Req r, MsHandler h) throws Exception {
        JsonObject k = keys();
        String key = r.header("Ocp-Apim-Subscription-Key");
        // Only the Ocp-Apim-Subscription-Key header is checked here. The real Translator and
        // Speech services also accept a bearer token in the Authorization header, but this stub
        // answers such a request with 401.
        if (!key.equals(k.get("tts").getAsString()) && !key.equals(k.get("dict").getAsString())) {
            return statusJson(401, "{\"error\":{\"code\":401000,\"message\":\"The request is not authorized because credentials are missing or invalid.\"}}");
        }
        byte[] body = r.body;
        if ("gzip".equalsIgnoreCase(r.header("Content-Encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        return h.handle(r, new String(body, StandardCharsets.UTF_8));
    }

    private static Reply statusJson(int code, String json) {
        Reply x = Reply.json(json);
        x.code = code;
        return x;
    }

    private static String lang(Req r, String name) { return r.param(name).startsWith("zh") ? "zh" : "en"; }

    private static Reply lookup(Req r, String body) throws Exception {
        // Only the first element of the request array is looked up, and one result comes back. The
        // real dictionary lookup takes several elements and answers each one.
        String q = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject().get("Text").getAsString().trim();
        JsonObject o = new JsonObject();
        o.addProperty("normalizedSource", q.toLowerCase());
        o.addProperty("displaySource", q);
        JsonArray ts = new JsonArray();
        JsonArray found = data().getAsJsonObject("lookup").getAsJsonArray(q.toLowerCase());
        // The to parameter is ignored here. The from parameter only has to match the script of the
        // text, or the translations list comes back empty. The real service answers for the given
        // from/to pair.
        if (found != null && lang(r, "from").equals(hasChinese(q) ? "zh" : "en")) {
            for (JsonElement e : found) {
                JsonArray t = e.getAsJsonArray();
                JsonObject x = new JsonObject();
                x.addProperty("normalizedTarget", t.get(0).getAsString());
                x.addProperty("displayTarget", t.get(0).getAsString());
                x.addProperty("posTag", t.get(1).getAsString());
                // Confidence, numExamples and frequencyCount are fixed values in this stub for
                // every translation. The real service gives them per translation.
                x.addProperty("confidence", 0.5);
                x.addProperty("prefixWord", "");
                JsonArray backs = new JsonArray();
                for (JsonElement bt : t.get(2).getAsJsonArray()) {
                    JsonObject y = new JsonObject();
                    y.addProperty("normalizedText", bt.getAsString());
                    y.addProperty("displayText", bt.getAsString());
                    y.addProperty("numExamples", 1);
                    y.addProperty("frequencyCount", 10);
                    backs.add(y);
                }
                x.add("backTranslations", backs);
                ts.add(x);
            }
        }
        o.add("translations", ts);
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a.toString());
    }

    /** Examples of the data that hold both the term and its translation, split round them. */
    private static Reply examples(Req r, String body) throws Exception {
        // As in lookup, only the first element of the body is used. The real examples call accepts
        // several text/translation pairs and answers each.
        JsonObject q = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject();
        String src = q.get("Text").getAsString(), tgt = q.get("Translation").getAsString();
        boolean zhSrc = lang(r, "from").equals("zh");
        String en = zhSrc ? tgt : src, zh = zhSrc ? src : tgt;
        JsonArray list = new JsonArray();
        JsonArray found = data().getAsJsonObject("examples").getAsJsonArray(en.toLowerCase());
        if (found != null) {
            for (JsonElement e : found) {
                String se = e.getAsJsonArray().get(0).getAsString(), sz = e.getAsJsonArray().get(1).getAsString();
                int ie = se.toLowerCase().indexOf(en.toLowerCase()), iz = sz.indexOf(zh);
                if (ie < 0 || iz < 0) continue;
                String[] es = {se.substring(0, ie), se.substring(ie, ie + en.length()), se.substring(ie + en.length())};
                String[] zs = {sz.substring(0, iz), zh, sz.substring(iz + zh.length())};
                String[] s = zhSrc ? zs : es, t = zhSrc ? es : zs;
                JsonObject x = new JsonObject();
                x.addProperty("sourcePrefix", s[0]);
                x.addProperty("sourceTerm", s[1]);
                x.addProperty("sourceSuffix", s[2]);
                x.addProperty("targetPrefix", t[0]);
                x.addProperty("targetTerm", t[1]);
                x.addProperty("targetSuffix", t[2]);
                list.add(x);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("normalizedSource", src);
        o.addProperty("normalizedTarget", tgt);
        o.add("examples", list);
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.json(a.toString());
    }

    private static Reply msTranslate(Req r, String body) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject t = new JsonObject();
            // The text goes through the greedy word-list match of translate, not machine
            // translation as in the real service. The to parameter only picks the direction, so
            // any code other than one starting with zh gives English.
            t.addProperty("text", translate(e.getAsJsonObject().get("Text").getAsString(), lang(r, "to").equals("zh")));
            t.addProperty("to", r.param("to"));
            JsonArray ts = new JsonArray();
            ts.add(t);
            JsonObject o = new JsonObject();
            o.add("translations", ts);
            out.add(o);
        }
        return Reply.json(out.toString());
    }

    /** SSML in, audio out: the voice's xml:lang picks the language, X-Microsoft-OutputFormat mp3 or RIFF. */
    private static Reply tts(Req r, String ssml) throws Exception {
        // The first single-quoted xml:lang picks the language and the voice name is ignored,
        // whereas the real service speaks with the named voice. A double-quoted attribute falls
        // back to en-US here. All tags are stripped, so prosody, breaks and other SSML markup have
        // no effect.
        Matcher lm = Pattern.compile("xml:lang='([^']+)'").matcher(ssml);
        String lang = lm.find() ? lm.group(1) : "en-US";
        String text = ssml.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
        // Any output format that does not name mp3 yields espeak-ng's WAV at its own sample rate.
        // The real service returns the requested format and rate, for example headerless PCM for
        // the raw formats.
        boolean mp3 = r.header("X-Microsoft-OutputFormat").contains("mp3");
        byte[] audio = text.isEmpty() ? null : speak(text, lang.toLowerCase(), mp3);
        if (audio == null) return Reply.status(400, "no audio");
        // If lame fails, speak hands back WAV even for an mp3 request, so the type here becomes
        // audio/x-wav. The real service returns the format asked for.
        return Reply.file(audio, audio.length > 4 && audio[0] == 'R' && audio[1] == 'I' ? "audio/x-wav" : "audio/mpeg");
    }

    private static Reply stt(Req r, String none) throws Exception {
        // The result is the phrase of the data with the nearest voiced length, not real speech
        // recognition. The format parameter is ignored, so a detailed request still gets this
        // simple shape without NBest.
        String heard = hear(r.body, r.param("language").startsWith("zh"));
        JsonObject o = new JsonObject();
        o.addProperty("RecognitionStatus", heard == null ? "NoMatch" : "Success");
        if (heard != null) o.addProperty("DisplayText", heard);
        o.addProperty("Offset", 0);
        // Duration is in 100-nanosecond ticks, as in the real service, but it comes from the whole
        // body size at 32 bytes per millisecond (16 kHz, 16-bit mono), header included. For
        // example, a 32,044-byte upload gives 10,013,750 ticks, about 1.0 s. Offset is always 0,
        // whereas the real service measures both from the recognised speech.
        o.addProperty("Duration", r.body.length * 10000L / 32);
        return Reply.json(o.toString());
    }
}
