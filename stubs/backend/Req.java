// Stand-in for the app's backend service: one parsed request (query, form or multipart fields, file part, raw body).
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Req {
    static final Gson GSON = new Gson();

    public final String method, host, path;
    /** Query and body fields together (body wins). */
    public final Map<String, String> params = new HashMap<>();
    public final byte[] body;
    public byte[] fileBytes;
    public String fileName;
    private final HttpExchange ex;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "");
        path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery());
        body = ex.getRequestBody().readAllBytes();
        String ct = header("Content-Type");
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (ct.startsWith("multipart/form-data")) {
            parseMultipart(ct);
        }
    }

    public boolean has(String name) { return params.containsKey(name); }

    /** The field's value, "" when it is absent. */
    public String param(String name) { return params.getOrDefault(name, ""); }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int funcid() { return intParam("funcid", 0); }

    public String nonce() { return param("nonce"); }

    public int userid() { return intParam("userid", 0); }

    public String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

    /** [0, "", funcid, nonce, payload]; payload is a Gson JsonElement or anything Gson serialises. */
    public Reply ok(Object payload) { return envelope(0, "", payload); }

    /** [code, msg, funcid, nonce, null]. */
    public Reply err(int code, String msg) { return envelope(code, msg, null); }

    private Reply envelope(int code, String msg, Object payload) {
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        a.add(code);
        a.add(msg);
        a.add(funcid());
        a.add(nonce());
        a.add(GSON.toJsonTree(payload));
        return Reply.json(a.toString());
    }

    private void parseForm(String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String ct) {
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return;
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0 || hdrEnd > next) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            int dataStart = hdrEnd + 4, dataEnd = next - 2; // CRLF before the next boundary
            String name = attr(headers, "name"), fname = attr(headers, "filename");
            if (fname != null) {
                fileName = fname;
                fileBytes = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            } else if (name != null) {
                params.put(name, new String(body, dataStart, Math.max(0, dataEnd - dataStart), StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String a) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }
}
