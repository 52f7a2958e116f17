/*
 * Stand-in of the game's update server (the real one can't be had here), for tests and the start script.
 * It answers picksdkgame.php, chksdkupdate.php, gensdkuser.php, getdomain.php (also when asked through
 * an HTTP proxy, with an absolute URI), sdkstatistics.php and /files/<name> downloads with Range resume,
 * plus the raw TCP APK upload. Every answer is built from the files it is given: md5s and sizes are
 * computed on each request, nothing is canned. JDK only.
 */
package com.galtenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateServer {

    /** A game component it offers in picksdkgame.php. Fields are public so a caller can change them after adding. */
    public static class Component {
        public String gameId, gameLib, gameName, version, level = "1", forceUpdate = "0", metaVersion = "1";
        public int flag;             // sent as flag=
        public File jar;             // the new jar
        public File patch, original; // set both to offer it as a bsdiff patch of `original` to a client holding `original`
        public boolean patchEveryClient; // offer the patch to every client that reports an md5, whatever it holds
        public String dmd5;          // null = computed md5 of what is downloaded (the patch when patched, else the jar); set to force a wrong one
    }

    private static final class Update {
        final String type, version;
        final File file;
        final boolean force;

        Update(String type, String version, File file, boolean force) {
            this.type = type;
            this.version = version;
            this.file = file;
            this.force = force;
        }
    }

    private final List<Component> components = new CopyOnWriteArrayList<>();
    private final List<Update> updates = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> uids = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Map<String, String>> lastQueries = new HashMap<>();
    private final List<String[]> statistics = new ArrayList<>();
    private volatile String spareDomain = "";
    private volatile boolean uploadRequested;
    private volatile int chunkDelay;
    private volatile boolean rangeSupport = true;
    private volatile byte[] uploaded;
    private volatile String uploadHeader;

    private HttpServer http;
    private ExecutorService executor;
    private ServerSocket uploadSocket;

    public UpdateServer() {
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool(r -> daemonThread(r, "UpdateServer-http"));
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        // the dispatcher thread inherits daemon status from the thread that starts the server
        Thread starter = daemon(http::start, "UpdateServer-start");
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        uploadSocket = new ServerSocket(0, 50, lo);
        daemon(this::acceptUploads, "UpdateServer-upload");
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        if (uploadSocket != null) {
            try {
                uploadSocket.close();
            } catch (IOException ignored) {
            }
            uploadSocket = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getHostPort() {
        return "127.0.0.1:" + getPort();
    }

    public String fileUrl(File f) {
        return "http://" + getHostPort() + "/files/" + enc(f.getName()).replace("+", "%20");
    }

    public Component addComponent(String gameId, String gameLib, String gameName, String version, File jar) {
        Component c = new Component();
        c.gameId = gameId;
        c.gameLib = gameLib;
        c.gameName = gameName;
        c.version = version;
        c.jar = jar;
        components.add(c);
        return c;
    }

    public void addUpdate(String type, String version, File file, boolean force) {
        updates.add(new Update(type, version, file, force));
    }

    public void setSpareDomain(String domain) {
        spareDomain = domain;
    }

    public void requestUpload(boolean on) {
        uploadRequested = on;
    }

    public void setChunkDelay(int millis) {
        chunkDelay = millis;
    }

    /** off: Range is ignored and every download is answered whole (200) */
    public void setRangeSupport(boolean on) {
        rangeSupport = on;
    }

    /** every request's path, in order, followed by its Range header when it has one */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Map<String, String> lastQuery(String path) {
        Map<String, String> q = lastQueries.get(path);
        return q == null ? null : new LinkedHashMap<>(q);
    }

    public synchronized List<String[]> statistics() {
        return new ArrayList<>(statistics);
    }

    public byte[] uploaded() {
        return uploaded;
    }

    public String uploadHeader() {
        return uploadHeader;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            // getPath() also strips scheme and host of an absolute URI sent through a proxy
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String range = ex.getRequestHeaders().getFirst("Range");
            synchronized (this) {
                requests.add(range == null ? path : path + " " + range);
                lastQueries.put(path, q);
            }
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.equals("/picksdkgame.php")) {
                sendXml(ex, pickGame(q.get("md5")));
            } else if (path.equals("/chksdkupdate.php")) {
                StringBuilder sb = new StringBuilder("<updates>");
                for (Update u : updates) {
                    sb.append("<info tp=\"").append(esc(u.type)).append("\" flag=\"").append(u.force ? "1" : "0")
                            .append("\" source=\"").append(esc(fileUrl(u.file)))
                            .append("\" vcode=\"").append(esc(u.version))
                            .append("\" vsize=\"").append(u.file.length())
                            .append("\" vmd5=\"").append(md5(u.file)).append("\"/>");
                }
                sendXml(ex, sb.append("</updates>").toString());
            } else if (path.equals("/gensdkuser.php")) {
                int uid;
                synchronized (uids) {
                    String key = q.get("pkg") + "\n" + q.get("md5");
                    Integer known = uids.get(key);
                    uid = known != null ? known : 1001 + uids.size();
                    uids.put(key, uid);
                }
                sendXml(ex, "<info uid=\"" + uid + "\"/>");
            } else if (path.equals("/getdomain.php")) {
                sendXml(ex, "<dlist dmname=\"" + esc(spareDomain) + "\"/>");
            } else if (path.equals("/sdkstatistics.php")) {
                String data = q.get("data");
                String json = data == null ? null
                        : new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
                synchronized (this) {
                    statistics.add(new String[] {q.get("action"), json});
                }
                send(ex, 200, "text/plain; charset=utf-8", "ok");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (IOException | RuntimeException e) {
            // client gone mid-answer (e.g. an interrupted download) or a bad request: just drop it
        } finally {
            ex.close();
        }
    }

    private String pickGame(String clientMd5) throws IOException {
        if (uploadRequested) {
            return "<listpack upflag=\"1\"><glist umd5=\"" + esc(String.valueOf(clientMd5))
                    + "\" us=\"127.0.0.1\" up=\"" + uploadSocket.getLocalPort() + "\"/></listpack>";
        }
        StringBuilder sb = new StringBuilder("<listpack upflag=\"0\">");
        int sid = 0;
        for (Component c : components) {
            sid++;
            String nmd5 = md5(c.jar);
            if (nmd5.equals(clientMd5)) {
                continue;
            }
            // a patch only for a client that holds its base (with patchEveryClient: any that reports an md5); any other client gets the whole jar
            String omd5 = c.patch != null && c.original != null ? md5(c.original) : null;
            boolean patched = omd5 != null && (omd5.equals(clientMd5) || (c.patchEveryClient && clientMd5 != null));
            File dl = patched ? c.patch : c.jar;
            sb.append("<glist sid=\"").append(sid)
                    .append("\" gid=\"").append(esc(c.gameId))
                    .append("\" glib=\"").append(esc(c.gameLib))
                    .append("\" gname=\"").append(esc(c.gameName))
                    .append("\" gpath=\"").append(esc(fileUrl(dl)))
                    .append("\" gsize=\"").append(dl.length())
                    .append("\" gver=\"").append(esc(c.version))
                    .append("\" glvl=\"").append(esc(c.level))
                    .append("\" gfup=\"").append(esc(c.forceUpdate))
                    .append("\" mver=\"").append(esc(c.metaVersion))
                    .append("\" flag=\"").append(c.flag)
                    .append("\" patch=\"").append(patched ? "1" : "0")
                    .append("\" omd5=\"").append(patched ? omd5 : "")
                    .append("\" nmd5=\"").append(nmd5)
                    .append("\" dmd5=\"").append(c.dmd5 != null ? esc(c.dmd5) : md5(dl))
                    .append("\"/>");
        }
        return sb.append("</listpack>").toString();
    }

    /** The served file of that name, looked up now among components and updates. */
    private File findFile(String name) {
        for (Component c : components) {
            for (File f : new File[] {c.jar, c.patch}) {
                if (f != null && f.getName().equals(name)) {
                    return f;
                }
            }
        }
        for (Update u : updates) {
            if (u.file.getName().equals(name)) {
                return u.file;
            }
        }
        return null;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = findFile(name);
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        long len = f.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (rangeSupport && range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1).trim());
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        } else {
            range = null;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long n = len - from;
        ex.sendResponseHeaders(range != null ? 206 : 200, n == 0 ? -1 : n);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[1024];
            int r;
            while (n > 0 && (r = raf.read(buf, 0, (int) Math.min(buf.length, n))) > 0) {
                out.write(buf, 0, r);
                n -= r;
                if (chunkDelay > 0) {
                    out.flush();
                    try {
                        Thread.sleep(chunkDelay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", xml);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length); // either way Content-Length is explicit
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s; // malformed escape: keep it as sent
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(File f) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemonThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = daemonThread(r, name);
        t.start();
        return t;
    }

    // ---- raw TCP upload ----

    private void acceptUploads() {
        ServerSocket ss = uploadSocket;
        while (ss != null && !ss.isClosed()) {
            try (Socket s = ss.accept()) {
                s.setSoTimeout(30000);
                InputStream in = s.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) != -1 && c != '\n') {
                    line.write(c);
                }
                String header = new String(line.toByteArray(), StandardCharsets.UTF_8);
                if (header.endsWith("\r")) {
                    header = header.substring(0, header.length() - 1);
                }
                s.getOutputStream().write("of=0\r\n".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();

                long want = Long.MAX_VALUE;
                for (String item : header.split(";")) {
                    if (item.startsWith("len=")) {
                        want = Long.parseLong(item.substring(4).trim());
                    }
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[32768];
                int r;
                while (body.size() < want
                        && (r = in.read(buf, 0, (int) Math.min(buf.length, want - body.size()))) != -1) {
                    body.write(buf, 0, r);
                }
                uploadHeader = header;
                uploaded = body.toByteArray();
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or a broken upload: nothing is kept from it
            }
        }
    }
}
