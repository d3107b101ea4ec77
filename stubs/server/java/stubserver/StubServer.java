// Stand-in for the app's backend, statistics host and cloud TTS host: listeners on 127.0.0.1 (TLS 8080, 10010 and 443; plain HTTP 80).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start()} (idempotent), stop with {@link #stop()}, or run {@link #main} alone.
 * Host names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 * System properties: stubserver.data (seed file, default stubs/server/data/seed.json),
 * stubserver.dir (work dir for the TLS stores and TTS audio, default target/stubserver),
 * stubserver.tz (time zone of loginTime, default the JVM's).
 */
public final class StubServer {
    static final String BASE = "https://moxa-app.example:8080";
    static final int[] HTTP_PORTS = {80};
    static final int[] TLS_PORTS = {8080, 10010, 443};
    static final String HOSTS = "moxa-app.example,service.example,api.tgenie.cn,checkin.example,app.example,avatar-bucket.example,moxa.example,localhost";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final char[] PASS = "stubserver".toCharArray();

    private static StubServer running;

    volatile Backend backend;
    final File dir;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });

    private StubServer(File dir, Seed seed) {
        this.dir = dir;
        this.backend = new Backend(seed);
    }

    // ------------------------------------------------------------------ public API

    /**
     * Starts every listener once (and calls {@link #trustTls()}); later calls do nothing. Returns when
     * the ports are bound. If a stub server already answers on 127.0.0.1:80 (another class loader or
     * process), that one is used and the accessors below ask it over HTTP.
     */
    public static synchronized void start() {
        if (running != null) return;
        trustTls();
        if (remoteAnswers()) {
            log("a stub server already answers on 127.0.0.1:80; using it (its TLS certificate is not this JVM's)");
            return;
        }
        try {
            StubServer s = new StubServer(workDir(), Seed.load(dataFile()));
            for (int port : HTTP_PORTS) s.listen(HttpServer.create(), port);
            HttpsConfigurator https = new HttpsConfigurator(serverContext(s.dir));
            for (int port : TLS_PORTS) {
                HttpsServer tls = HttpsServer.create();
                tls.setHttpsConfigurator(https);
                s.listen(tls, port);
            }
            running = s;
            log("listening on 127.0.0.1: TLS :8080, :10010 and :443, plain :80 (work dir " + s.dir + ")");
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        for (HttpServer h : running.servers) h.stop(0);
        running.pool.shutdownNow();
        running = null;
        log("stopped");
    }

    /** Forgets users, codes, collections, footprints, gifts and reports; reloads the seed content. */
    public static synchronized void reset() throws IOException {
        if (running == null) return;
        running.backend = new Backend(Seed.load(dataFile()));
    }

    /** The last SMS code made for this mobile (any use type), or null. */
    public static String lastCode(String mobile) {
        StubServer s = running;
        if (s == null) return remote("lastCode?mobile=" + mobile);
        Backend b = s.backend;
        synchronized (b) {
            return b.lastCodes.get(mobile);
        }
    }

    /** The last user-behaviour report as the JSON object the app sent, or null. */
    public static String lastBehavior() {
        StubServer s = running;
        if (s == null) return remote("lastBehavior");
        Backend b = s.backend;
        synchronized (b) {
            return b.behaviors.isEmpty() ? null : b.behaviors.get(b.behaviors.size() - 1);
        }
    }

    /** Whether checkAppVersion offers the seeded newer version (default true) or answers "no update". */
    public static void offerUpdate(boolean offer) {
        StubServer s = running;
        if (s != null) s.backend.offerUpdate = offer;
    }

    /**
     * Makes this JVM trust the run's certificate (generated on first call): sets
     * javax.net.ssl.trustStore / trustStorePassword / trustStoreType. Call before the first TLS use.
     */
    public static synchronized void trustTls() {
        try {
            File[] stores = certStores(workDir());
            System.setProperty("javax.net.ssl.trustStore", stores[1].getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the TLS certificate: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        if (running == null) {
            System.out.println("Ports taken by another stub server; not starting a second one.");
            System.exit(1);
        }
        System.out.println("Stub server running; hosts need -Djdk.net.hosts.file=stubs/hosts or curl --resolve. Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ internals

    static void log(String msg) {
        System.out.println("[stubserver] " + msg);
    }

    static File workDir() {
        File d = new File(System.getProperty("stubserver.dir", "target/stubserver"));
        d.mkdirs();
        return d;
    }

    static File dataFile() {
        return new File(System.getProperty("stubserver.data", "stubs/server/data/seed.json"));
    }

    private void listen(HttpServer h, int port) throws IOException {
        try {
            h.bind(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            for (HttpServer x : servers) x.stop(0);
            throw new BindException("port " + port + " is taken (another stub server running?)");
        }
        h.createContext("/", this::handle);
        h.setExecutor(pool);
        h.start();
        servers.add(h);
    }

    private static boolean remoteAnswers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80/__test__/lastBehavior").openConnection();
            c.setConnectTimeout(2000);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Asks a stub server started by another class loader (or process) on this machine. */
    private static String remote(String query) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80/__test__/" + query).openConnection();
            c.setConnectTimeout(2000);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                String s = new String(readAll(in), StandardCharsets.UTF_8);
                return s.isEmpty() ? null : s;
            }
        } catch (IOException e) {
            return null;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = Req.read(ex);
            log(r.method + " " + ex.getRequestHeaders().getFirst("Host") + r.path
                    + (r.params.isEmpty() ? "" : " " + GSON.toJson(r.params)) + (r.files.isEmpty() ? "" : " files=" + r.files.keySet()));
            if (r.path.startsWith("/__test__/")) {
                String v = r.path.endsWith("/lastCode") ? lastCode(r.p("mobile")) : lastBehavior();
                send(ex, 200, "text/plain; charset=utf-8", v == null ? new byte[0] : v.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (r.path.equals("/api/v1/ba/tts")) {
                Object[] a = Tts.answer(dir, r);
                send(ex, (Integer) a[0], "application/json; charset=utf-8", ((String) a[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> json = backend.api(r);
            if (json != null) {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            } else if (!Pages.serve(this, ex, r)) {
                send(ex, 404, "text/html; charset=utf-8", Pages.html("未找到", "<p>页面不存在：" + Pages.esc(r.path) + "</p>").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            log("error on " + ex.getRequestURI() + ": " + t);
            t.printStackTrace(System.out);
            try {
                send(ex, 500, "application/json; charset=utf-8",
                        GSON.toJson(Backend.err("1099", "服务器内部错误")).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ TLS

    /** {keystore, truststore} for this JVM run, made with the JDK's keytool on first use. */
    static synchronized File[] certStores(File dir) throws Exception {
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        File ks = new File(dir, "tls-" + pid + ".p12"), ts = new File(dir, "trust-" + pid + ".p12");
        long jvmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
        if (ks.isFile() && ts.isFile() && ks.lastModified() >= jvmStart) return new File[]{ks, ts};
        ks.delete();
        ts.delete();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String h : HOSTS.split(",")) san.append(",dns:").append(h);
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(keytool.isFile() ? keytool.getPath() : "keytool", "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=stub-server",
                "-ext", san.toString(), "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASS), "-keypass", new String(PASS), "-noprompt")
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("keytool failed: " + out);
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            key.load(in, PASS);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", key.getCertificate("stub"));
        try (OutputStream o = new FileOutputStream(ts)) {
            trust.store(o, PASS);
        }
        log("made TLS certificate for " + san + " in " + ks);
        return new File[]{ks, ts};
    }

    private static SSLContext serverContext(File dir) throws Exception {
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certStores(dir)[0])) {
            key.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, PASS);
        // Conscrypt's TLS when it is on the class path: Robolectric puts Conscrypt first among the
        // providers, and the JDK's own TLS engine then fails to initialise.
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (ReflectiveOperationException e) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ requests

    static final class Part {
        String filename;
        byte[] bytes;
    }

    /** One request: path, query, and the body's fields (JSON, multipart or form) as strings. */
    static final class Req {
        String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        byte[] body;

        /** A body field, or else a query parameter; missing, empty and the text "null" all give "". */
        String p(String key) {
            String v = params.containsKey(key) ? params.get(key) : query.get(key);
            return v == null || "null".equals(v) ? "" : v.trim();
        }

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            try (InputStream in = ex.getRequestBody()) {
                r.body = readAll(in);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            if (type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(r, type);
            } else if (text.startsWith("{")) {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> f : ((JsonObject) e).entrySet()) {
                        JsonElement v = f.getValue();
                        if (v.isJsonNull()) continue;
                        r.params.put(f.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            } else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseForm(text, r.params);
            }
            return r;
        }

        static void parseForm(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s; // the app does not URL-encode its page parameters
            }
        }

        private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

        static void parseMultipart(Req r, String type) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!bm.find()) return;
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] b = r.body;
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
                start += 2;
                int next = indexOf(b, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd >= 0 && headEnd < next) {
                    String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                    byte[] content = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
                    Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
                    if (n.find()) {
                        if (f.find()) {
                            Part part = new Part();
                            part.filename = f.group(1);
                            part.bytes = content;
                            r.files.put(n.group(1), part);
                        } else {
                            r.params.put(n.group(1), new String(content, StandardCharsets.UTF_8));
                        }
                    }
                }
                pos = next;
            }
        }

        static int indexOf(byte[] b, byte[] what, int from) {
            outer:
            for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
