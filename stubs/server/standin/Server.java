package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app talks to: one HTTP (80) and HTTPS (443) server on
 * 127.0.0.1 that picks an API by Host header and path. The app reaches it through a hosts file
 * (-Djdk.net.hosts.file=stubs/server/hosts) and trusts it through -Djavax.net.ssl.trustStore=
 * stubs/server/truststore.jks. Ports: -Dstandin.http.port, -Dstandin.https.port.
 */
public final class Server {

    /** One API: computes a reply from the request. */
    public interface Api {
        Reply handle(Request request) throws Exception;
    }

    private static final List<Object[]> APIS = new ArrayList<>();

    // The APIs, one line each: hosts (space-separated), path prefix, handler.
    static {
        add("mbapi.example imbt.example", "/tn/", Transit::handle);
        add("tiny.example", "/", Server::shorten);
        add("navi.example", "/api/wrt/", WalkRoute::handle);
        add("api.sdk-platform.example asns-api.example s3-ap-northeast-1.amazonaws.com", "/", SdkPlatform::handle);
        add("navi.example", "/api/poi/", PoiData::handle);
        add("navi.example suggest.example staging.suggest.example", "/api/suggest/", Suggest::handle);
        add("navi.example rel.navi.example", "/api/spot/zen/addr/", Addresses::handle);
        add("address-api.example", "/addressScrape.php", Addresses::handle);
        add("navi.example rel.navi.example", "/api/spot/", Spots::handle);
        add("navi.example", "/api/svmap/", MapData::handle);
        add("touch.example", "/ep/", Facilities::handle);
        add("api.taxi.example test.taxi.example", "/", Taxi::handle);
        add("bus-api.example", "/busloc", BusLocation::handle);
        add("account.example account-stg.example ssl.plus-service.example ssl-stg.plus-service.example login.example login-staging.example", "/", Accounts::handle);
        add("navi.example", "/wnavi/app_pr/", Promo::handle);
        add("navi.example", "/wnavi/ext_contents/", Promo::handle);
        add("ai-bot.example", "/bot/", Voice::handle);
    }

    static void add(String hosts, String pathPrefix, Api api) {
        APIS.add(new Object[] {(" " + hosts + " "), pathPrefix, api});
    }

    public static final class Request {
        public final String method, host, path, query;
        public final byte[] body;
        /** Query and form parameters in order; a name sent more than once keeps every value. */
        public final Map<String, List<String>> params = new LinkedHashMap<>();

        /** Request headers (stand-ins that check signatures read them). */
        private com.sun.net.httpserver.Headers headers = new com.sun.net.httpserver.Headers();

        Request(String method, String host, String path, String query, byte[] body, String contentType) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
            parse(this.query, false);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
                parse(new String(body, StandardCharsets.UTF_8), true);
        }

        private void parse(String s, boolean form) {
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = decode(i < 0 ? kv : kv.substring(0, i), form);
                String v = i < 0 ? "" : decode(kv.substring(i + 1), form);
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        public String get(String name) {
            List<String> v = params.get(name);
            return v == null ? null : v.get(0);
        }

        public String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        public int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name));
            } catch (Exception e) {
                return def;
            }
        }

        public List<String> all(String name) {
            List<String> v = params.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String text, String charset) {
            return new Reply(200, "text/plain; charset=" + charset, text.getBytes(Charset.forName(charset)));
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Percent-decoding as UTF-8; '+' is a space only in form bodies (queries keep it literal). */
    public static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                int hi = Character.digit(s.charAt(i + 1), 16), lo = Character.digit(s.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            byte[] b = String.valueOf(plusIsSpace && c == '+' ? ' ' : c).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean started;
    private static HttpServer http, https;

    /**
     * Starts the server once per JVM; a port already in use is taken to be served by another copy,
     * and a daemon thread takes the port over when that copy's JVM ends.
     */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        if (!bind()) {
            System.err.println("standin: port 80 or 443 in use, assuming it is already served");
            Thread t = new Thread(() -> {
                try {
                    while (!bind()) Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "standin-bind");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Binds whichever of the two ports is not bound yet; true when both are served from here. */
    private static synchronized boolean bind() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try {
            if (http == null) serve(http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("standin.http.port", 80)), 50));
        } catch (BindException e) {
            // served by another copy for now
        }
        try {
            if (https == null) {
                HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("standin.https.port", 443)), 50);
                s.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
                serve(https = s);
            }
        } catch (BindException e) {
            // served by another copy for now
        }
        return http != null && https != null;
    }

    private static SSLContext serverContext() throws Exception {
        char[] pw = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        // A Robolectric JVM puts Conscrypt first, and the JDK's own TLS then fails to start its
        // tables, so the server uses Conscrypt there and otherwise starts the JDK's TLS right away.
        SSLContext ctx = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();
        return ctx;
    }

    private static void serve(HttpServer server) {
        server.createContext("/", Server::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void exchange(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
            String path = ex.getRequestURI().getRawPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            Reply reply = null;
            for (Object[] api : APIS) {
                if (((String) api[0]).contains(" " + host + " ") && path.startsWith((String) api[1])) {
                    Request q = new Request(ex.getRequestMethod(), host, decode(path, false), ex.getRequestURI().getRawQuery(),
                            body.toByteArray(), ex.getRequestHeaders().getFirst("Content-Type"));
                    q.headers = ex.getRequestHeaders();
                    try {
                        reply = ((Api) api[2]).handle(q);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                }
            }
            if (reply == null) reply = new Reply(404, "text/plain", ("no stand-in for " + host + path).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    // URL shortener (libs/comm/UrlShortener): url=<long url> → the short URL as plain text;
    // the short URL itself redirects to the long one while the server runs.
    private static final Map<String, String> SHORT = new ConcurrentHashMap<>();

    static Reply shorten(Request q) {
        String url = q.get("url");
        if (url != null) {
            CRC32 crc = new CRC32();
            crc.update(url.getBytes(StandardCharsets.UTF_8));
            String code = Long.toString(crc.getValue(), 36);
            SHORT.put(code, url);
            return Reply.text("https://tiny.example/" + code, "UTF-8");
        }
        String target = SHORT.get(q.path.substring(1));
        if (target == null) return new Reply(404, "text/plain", new byte[0]);
        return new Reply(302, "text/plain", new byte[0]).header("Location", target);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("standin: serving on 127.0.0.1 ports " + Integer.getInteger("standin.http.port", 80)
                + " and " + Integer.getInteger("standin.https.port", 443));
        Thread.currentThread().join();
    }
}
