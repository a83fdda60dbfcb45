/*
 * Stand-in infrastructure, not project code: the one HTTPS server on this machine behind every
 * host name the code calls (the casino game server, the SDK's services, the social server, ...).
 * The build maps each name in build/stub-hosts to this machine (the JVM's jdk.net.hosts.file) and
 * signs one certificate for all of them (trusted through javax.net.ssl.trustStore); see pom.xml.
 * Each stand-in server registers its handler under its host name and a path prefix.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubHttpsServer {
    private static StubHttpsServer instance;
    /**
     * Each Robolectric sandbox loads this class anew, but the port is the JVM's: the server and its
     * routes are kept in the system properties, under this key, for every sandbox to share.
     */
    private static final String SHARED = "stubserver.routes";

    /** host -> (path prefix -> handler) */
    private final Map<String, Map<String, HttpHandler>> routes;

    private StubHttpsServer(Map<String, Map<String, HttpHandler>> routes) {
        this.routes = routes;
    }

    private static Map<String, Map<String, HttpHandler>> start() throws Exception {
        String store = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"),
            Integer.getInteger("stub.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        }));
        Map<String, Map<String, HttpHandler>> routes = new ConcurrentHashMap<>();
        server.createContext("/", ex -> dispatch(routes, ex));
        server.start();
        return routes;
    }

    /** The running server, started on first use. */
    @SuppressWarnings("unchecked")
    public static StubHttpsServer get() {
        synchronized (System.getProperties()) {
            if (instance == null) {
                Object shared = System.getProperties().get(SHARED);
                try {
                    if (shared == null) System.getProperties().put(SHARED, shared = start());
                } catch (Exception e) {
                    throw new IllegalStateException("stub HTTPS server did not start", e);
                }
                instance = new StubHttpsServer((Map<String, Map<String, HttpHandler>>) shared);
            }
            return instance;
        }
    }

    /** Serves requests for {@code host} whose path starts with {@code pathPrefix}. */
    public StubHttpsServer route(String host, String pathPrefix, HttpHandler handler) {
        routes.computeIfAbsent(host.toLowerCase(), h -> new ConcurrentHashMap<>()).put(pathPrefix, handler);
        return this;
    }

    /** Takes every route of {@code host} away: its requests then get 503, as a server that is down. */
    public void unroute(String host) {
        routes.remove(host.toLowerCase());
    }

    private static void dispatch(Map<String, Map<String, HttpHandler>> routes, HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            HttpHandler best = null;
            int bestLength = -1;
            for (Map.Entry<String, HttpHandler> e : routes.getOrDefault(host, Map.of()).entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
            if (best == null) {
                respond(ex, 503, "text/plain", "no stand-in serves " + host + path);
            } else {
                best.handle(ex);
            }
        } catch (Exception e) {
            respond(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    public static void respond(HttpExchange ex, int code, String contentType, String body) throws IOException {
        respond(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Decodes an application/x-www-form-urlencoded body or query string. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
