// Stand-in for the unavailable AndroidVideoCache library (com.danikula:videocache, served by no
// registry): only the members this app calls, with the same behaviour: a local HTTP proxy that
// downloads each URL once into the cache folder while it streams it, then serves the file.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {
    private final File m_cacheDir;
    private final FileNameGenerator m_nameGenerator;
    private final HashMap<String, Source> m_sources = new HashMap<>();
    private final ExecutorService m_pool = Executors.newCachedThreadPool();
    private ServerSocket m_server;

    private HttpProxyCacheServer(File cacheDir, FileNameGenerator generator) {
        m_cacheDir = cacheDir;
        m_nameGenerator = generator;
        m_cacheDir.mkdirs();
        try {
            m_server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            }, "videocache-proxy");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            e.printStackTrace();
            m_server = null;
        }
    }

    /**
     * The file:// URI of the cached file when the URL is fully cached, otherwise the local proxy
     * URL that streams and caches it (the original URL when the proxy could not start).
     */
    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        synchronized (m_sources) {
            if (file.isFile() && file.length() > 0 && !m_sources.containsKey(file.getName())) {
                return Uri.fromFile(file).toString();
            }
        }
        if (m_server == null) return url;
        try {
            return "http://127.0.0.1:" + m_server.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    private File cacheFile(String url) {
        return new File(m_cacheDir, new File(m_nameGenerator.generate(url)).getName());
    }

    private void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                socket = m_server.accept();
            } catch (IOException e) {
                return;
            }
            m_pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(socket);
                    } catch (Exception e) {
                        // client went away or the source failed
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            });
        }
    }

    /** Answers one GET: "GET /<encoded url> HTTP/1.1" with an optional "Range: bytes=N-". */
    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        long offset = 0;
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith("range:") && lower.contains("bytes=")) {
                String from = lower.substring(lower.indexOf("bytes=") + 6).split("-")[0].trim();
                if (from.length() > 0) offset = Long.parseLong(from);
            }
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length < 2 || parts[1].length() < 2) return;
        String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
        File file = cacheFile(url);
        Source source;
        synchronized (m_sources) {
            source = m_sources.get(file.getName());
            if (source == null && !(file.isFile() && file.length() > 0)) {
                source = new Source(url, file);
                m_sources.put(file.getName(), source);
                final Source started = source;
                m_pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        started.download();
                    }
                });
            }
        }
        OutputStream out = socket.getOutputStream();
        if (source == null) {
            sendFile(out, file, offset);
        } else {
            source.send(out, offset);
        }
    }

    private static void sendFile(OutputStream out, File file, long offset) throws IOException {
        long total = file.length();
        writeHeaders(out, offset, total);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] buf = new byte[8192];
            int n;
            while ((n = raf.read(buf)) != -1) out.write(buf, 0, n);
        }
        out.flush();
    }

    private static void writeHeaders(OutputStream out, long offset, long total) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        sb.append("Accept-Ranges: bytes\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n");
        if (total >= 0) {
            sb.append("Content-Length: ").append(total - offset).append("\r\n");
            if (offset > 0) {
                sb.append("Content-Range: bytes ").append(offset).append('-').append(total - 1).append('/').append(total).append("\r\n");
            }
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') return sb.toString().trim();
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString().trim() : null;
    }

    /** One download into <name>.download, renamed to <name> when complete. */
    private class Source {
        private final String m_url;
        private final File m_file;
        private final File m_temp;
        private long m_total = -1;
        private long m_written = 0;
        private boolean m_started = false;
        private boolean m_done = false;
        private boolean m_failed = false;

        Source(String url, File file) {
            m_url = url;
            m_file = file;
            m_temp = new File(file.getPath() + ".download");
        }

        void download() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(m_url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode());
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(m_temp)) {
                    synchronized (this) {
                        m_total = conn.getContentLength();
                        m_started = true;
                        notifyAll();
                    }
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        out.flush();
                        synchronized (this) {
                            m_written += n;
                            notifyAll();
                        }
                    }
                }
                if (m_total >= 0 && m_written != m_total) throw new IOException("incomplete");
                synchronized (this) {
                    m_file.delete();
                    if (!m_temp.renameTo(m_file)) throw new IOException("rename failed");
                    m_done = true;
                    notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
                synchronized (this) {
                    m_failed = true;
                    m_temp.delete();
                    notifyAll();
                }
            } finally {
                if (conn != null) conn.disconnect();
                synchronized (m_sources) {
                    m_sources.remove(m_file.getName());
                }
            }
        }

        /** Streams the data from offset as it arrives. */
        void send(OutputStream out, long offset) throws Exception {
            RandomAccessFile raf;
            synchronized (this) {
                while (!m_started && !m_failed) wait();
                if (m_failed) return;
                writeHeaders(out, offset, m_total);
                // The open temp file stays readable after it is renamed.
                raf = new RandomAccessFile(m_done ? m_file : m_temp, "r");
            }
            try {
                long pos = offset;
                byte[] buf = new byte[8192];
                while (true) {
                    synchronized (this) {
                        while (pos >= m_written && !m_done && !m_failed) wait();
                        if (m_failed) return;
                        if (pos >= m_written) break;
                    }
                    raf.seek(pos);
                    int n = raf.read(buf);
                    if (n <= 0) break;
                    out.write(buf, 0, n);
                    pos += n;
                }
                out.flush();
            } finally {
                raf.close();
            }
        }
    }

    /**
     * This stub's Builder offers no limit on cache size or file count, and the server never
     * deletes cached files, unlike the library, whose Builder by default keeps the cache within
     * 512 MB by evicting the least recently used files.
     */
    public static final class Builder {
        private File m_cacheDir;
        private FileNameGenerator m_generator;

        public Builder(Context context) {
            m_cacheDir = new File(context.getApplicationContext().getCacheDir(), "video-cache");
            m_generator = new FileNameGenerator() {
                @Override
                public String generate(String url) {
                    // In this stub the default name is the hex form of url.hashCode(), so two URLs
                    // with equal hash codes map to the same cache file; the library's default
                    // generator names the file by an MD5 digest of the URL instead.
                    return Integer.toHexString(url.hashCode());
                }
            };
        }

        public Builder cacheDirectory(File file) {
            m_cacheDir = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            m_generator = generator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(m_cacheDir, m_generator);
        }
    }
}
