// Stand-in for the app's backend service: its data (JSON and media under <stubs>/data) and per-run state.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    /** One user of this run: registered by Serve/userlogin2 or taken from core/users.json. */
    public static final class User {
        public final int id;
        public volatile String deviceid = "";
        public volatile int logins;
        public volatile int book;
        /** Free room for the areas' per-user state (favourites, word book ...). */
        public final Map<String, Object> data = new ConcurrentHashMap<>();

        User(int id) { this.id = id; }
    }

    public static final Map<Integer, User> users = new ConcurrentHashMap<>();
    /** Free room for the areas' shared state of this run. */
    public static final Map<String, Object> state = new ConcurrentHashMap<>();

    /** Paid books of this run, as "userid:bookid" (filled only from the paid records that tests write, see Buy; empty at start). */
    public static final Set<String> paid = ConcurrentHashMap.newKeySet();

    private static Path data;
    private static final Map<String, JsonElement> cache = new ConcurrentHashMap<>();

    static void init(String stubsDir) throws IOException {
        data = Path.of(stubsDir, "data").toAbsolutePath().normalize();
        for (JsonElement e : json("core/users.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            User u = new User(o.get("id").getAsInt());
            u.deviceid = o.get("deviceid").getAsString();
            u.logins = o.get("logins").getAsInt();
            u.book = o.get("book").getAsInt();
            users.put(u.id, u);
        }
    }

    /** Parsed JSON of data/<rel> (a fresh copy each time, so callers may change it). */
    public static JsonElement json(String rel) throws IOException {
        JsonElement e = cache.get(rel);
        if (e == null) {
            byte[] b = bytes(rel);
            if (b == null) throw new IOException("no data file " + rel);
            e = JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
            cache.put(rel, e);
        }
        return e.deepCopy();
    }

    /** Bytes of data/<rel>, or null when there is no such file (or rel leaves data/). */
    public static byte[] bytes(String rel) throws IOException {
        Path p = data.resolve(rel).normalize();
        if (!p.startsWith(data) || !Files.isRegularFile(p)) return null;
        return Files.readAllBytes(p);
    }

    public static boolean isPaid(int userid, int bookid) { return paid.contains(userid + ":" + bookid); }

    /** The user with this id, or null. */
    public static User user(int id) { return users.get(id); }

    /** Registers a new user with the next free id (largest id + 1). */
    public static synchronized User newUser(String deviceid) {
        int max = 0;
        for (int id : users.keySet()) max = Math.max(max, id);
        User u = new User(max + 1);
        u.deviceid = deviceid;
        users.put(u.id, u);
        return u;
    }

    /** Registers a user the app already knows under an id this run has not seen. */
    public static synchronized User adopt(int id, String deviceid) {
        return users.computeIfAbsent(id, k -> {
            User u = new User(k);
            u.deviceid = deviceid;
            return u;
        });
    }

    /** Appends a line to the file named by -Dbackend.log (silent otherwise: stdout/stderr may be an unread pipe). */
    static synchronized void log(String line) {
        String f = System.getProperty("backend.log");
        if (f == null) return;
        try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8, true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
        }
    }
}
