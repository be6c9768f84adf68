// Stand-in for the app's backend service: one HTTPS server for every host name the app calls.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Routes "/v2/<Controller>/<action>" to "<Controller>/<action>", any other URL to "<host><path>". */
public final class Backend {
    public interface Handler { Reply handle(Req r) throws Exception; }

    /** MainApp.m_Appkey: SHA-1 hex of the app's key text. */
    static final String APP_KEY = sha1hex("YOUR_APP_KEY");

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    public void on(String key, Handler h) { routes.put(key, h); }

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : System.getProperty("backend.ip", "127.0.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String keystore = args.length > 2 ? args[2] : "target/test-net/server.jks";
        Store.init(args.length > 3 ? args[3] : "stubs");
        Backend b = new Backend();
        Core.register(b);
        Home.register(b);
        Video.register(b);
        Words.register(b);
        Dict.register(b);
        Buy.register(b);

        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", b::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("READY " + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() != -1) { /* runs until the parent closes stdin */ }
        server.stop(0);
        System.exit(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        Req r = null;
        try {
            r = new Req(ex);
            String key = r.path.startsWith("/v2/") ? r.path.substring(4) : r.host + r.path;
            Handler h = routes.get(key);
            if (h == null) {
                reply = Reply.status(404, "no route " + key);
            } else if (r.has("signal") && r.path.startsWith("/v2/") && !signed(r)) {
                reply = r.err(1, "签名错误");
                if ("GET".equals(r.method)) reply.code = 403;
            } else {
                reply = h.handle(r);
            }
        } catch (Exception e) {
            Store.log("error " + ex.getRequestURI() + ": " + e);
            reply = Reply.status(500, String.valueOf(e));
        }
        Store.log(ex.getRequestMethod() + " " + (r == null ? "" : r.host) + ex.getRequestURI() + " -> " + reply.code);
        send(ex, reply);
    }

    /** Lowercase hex SHA-1 over the fields sorted by key (signal left out) joined k=v&..., then "&key=" + app key. */
    static boolean signed(Req r) {
        return r.param("signal").equals(signature(r.params));
    }

    static String signature(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            String k = e.getKey();
            if (k.equals("signal")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(k).append('=').append(e.getValue());
        }
        return sha1hex(sb.append("&key=").append(APP_KEY).toString());
    }

    static String sha1hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body;
        int code = reply.code;
        int from = 0, len = body.length;
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.isFile) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && code == 200 && body.length > 0) {
                String[] se = range.substring(6).split("-", -1);
                try {
                    from = se[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(se[1])) : Integer.parseInt(se[0]);
                    int to = se[0].isEmpty() || se[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(se[1]), body.length - 1);
                    if (from < body.length && from <= to) {
                        len = to - from + 1;
                        code = 206;
                        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    } else {
                        from = 0;
                    }
                } catch (NumberFormatException ignored) {
                    from = 0;
                }
            }
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body, from, len);
        }
    }
}
