// Stand-in for the app's backend service: one HTTP answer (status, content type, bytes).
package backend;

import java.nio.charset.StandardCharsets;

public final class Reply {
    int code = 200;
    final String contentType;
    final byte[] body;
    final boolean isFile;

    private Reply(int code, String contentType, byte[] body, boolean isFile) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
        this.isFile = isFile;
    }

    /** A JSON text as is (e.g. the Microsoft services' replies). */
    public static Reply json(String text) {
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), false);
    }

    /** A file with its Content-Length (Range requests get 206). */
    public static Reply file(byte[] bytes, String contentType) {
        return new Reply(200, contentType, bytes, true);
    }

    /** A bare HTTP status with a short text (404 for unknown routes or files). */
    public static Reply status(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), false);
    }
}
