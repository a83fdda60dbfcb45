/*
 * Stand-in for the casino game server, not project code. It serves, on the stand-in HTTPS server
 * (stubserver.StubHttpsServer), what the launcher asks for:
 *   https://start.prod.infra.franchise.madness.games/casino.json  the server list, pointing back here;
 *   https://casino.telvator.com/slots/assets/getLatestSAKitCoreBundle/{bundle}/{comboID}
 *       the core bundle, a zip built from its own small bundle (SAResources/main.js, SAKitCore.manifest);
 *   https://casino.telvator.com/slots/characters/tryLogin/new.{privateID}
 *       logs a device in: the first login of a private id creates its character, later ones find it,
 *       and each login opens a new session;
 *   https://casino.telvator.com/slots/characters/resume/{comboID}
 *       takes the launch options of a resumed session (kept, in order).
 * The same game paths can be served on another host as well (serveOn), for the admin screen's servers.
 */
package casinoserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubHttpsServer;

public final class CasinoServer {
    public static final String START_HOST = "start.prod.infra.franchise.madness.games";
    public static final String GAME_HOST = "casino.telvator.com";

    public static final String BUNDLE_VERSION = "core-1";
    /** The game's entry script in the bundle. */
    public static final String MAIN_JS = "// Casino core bundle " + BUNDLE_VERSION + "\n"
        + "cobra.call('Loader', 'getLoadData', [], function (loadData) { sakit.launch(loadData); });\n";

    private static CasinoServer instance;

    /** privateID -> character */
    private final Map<String, JSONObject> characters = new ConcurrentHashMap<>();
    private final AtomicInteger nextCharacterID = new AtomicInteger(1001);
    /** The bodies (the "data" field) of logins and resumes, in order. */
    public final List<JSONObject> logins = new ArrayList<>();
    public final List<JSONObject> resumes = new ArrayList<>();
    /** How many core bundles were served. */
    public final AtomicInteger bundlesServed = new AtomicInteger();
    /** the host each core bundle was asked of */
    public final List<String> bundleHosts = new java.util.concurrent.CopyOnWriteArrayList<>();

    private CasinoServer() {
    }

    /** The server, routed on the stand-in HTTPS server (again, if it was taken down). */
    public static synchronized CasinoServer start() {
        if (instance == null) {
            instance = new CasinoServer();
        }
        instance.route();
        return instance;
    }

    /** Serves the game's paths (/slots/...) on {@code host} too. */
    public CasinoServer serveOn(String host) {
        routeGame(host);
        return this;
    }

    /** Takes the server off the network: its requests then fail as a server that is down. */
    public void stop() {
        StubHttpsServer.get().unroute(START_HOST);
        StubHttpsServer.get().unroute(GAME_HOST);
    }

    /** The characters created so far, by private id. */
    public Map<String, JSONObject> characters() {
        return characters;
    }

    private void route() {
        StubHttpsServer.get().route(START_HOST, "/casino.json", this::serverList);
        routeGame(GAME_HOST);
    }

    private void routeGame(String host) {
        StubHttpsServer.get()
            .route(host, "/slots/assets/getLatestSAKitCoreBundle/", this::coreBundle)
            .route(host, "/slots/characters/tryLogin/", this::tryLogin)
            .route(host, "/slots/characters/resume/", this::resume);
    }

    private void serverList(HttpExchange ex) throws IOException {
        try {
            JSONObject casino = new JSONObject().put("host", GAME_HOST).put("name", "Casino");
            StubHttpsServer.respond(ex, 200, "application/json", new JSONObject().put("casino", casino).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void coreBundle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("SAKitCore.manifest"));
            out.write(("{\"bundle\":\"" + BUNDLE_VERSION + "\"}").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("SAResources/main.js"));
            out.write(MAIN_JS.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        bundlesServed.incrementAndGet();
        bundleHosts.add(ex.getRequestHeaders().getFirst("Host"));
        StubHttpsServer.respond(ex, 200, "application/zip", zip.toByteArray());
    }

    private void tryLogin(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (!"POST".equals(ex.getRequestMethod()) || !last.startsWith("new.")) {
            StubHttpsServer.respond(ex, 404, "text/plain", "no such login " + last);
            return;
        }
        String privateID = last.substring("new.".length());
        try {
            JSONObject data = new JSONObject(StubHttpsServer.form(StubHttpsServer.body(ex)).get("data"));
            synchronized (logins) {
                logins.add(data);
            }
            JSONObject character = characters.computeIfAbsent(privateID, id -> {
                try {
                    return new JSONObject()
                        .put("characterID", nextCharacterID.getAndIncrement())
                        .put("privateID", id)
                        .put("handle", data.optString("handle", "NewPlayer"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            JSONObject response = new JSONObject(character.toString())
                .put("sessionID", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
                .put("launchAction", "launchLobby")
                .put("enabledFeatures", new JSONObject().put("SupersonicKey", "casino-ads-key"));
            StubHttpsServer.respond(ex, 200, "application/json", response.toString());
        } catch (JSONException | NullPointerException e) {
            StubHttpsServer.respond(ex, 400, "text/plain", "bad login data");
        }
    }

    private void resume(HttpExchange ex) throws IOException {
        try {
            JSONObject data = new JSONObject(StubHttpsServer.form(StubHttpsServer.body(ex)).get("data"));
            data.put("comboID", ex.getRequestURI().getPath().substring("/slots/characters/resume/".length()));
            synchronized (resumes) {
                resumes.add(data);
            }
            StubHttpsServer.respond(ex, 200, "application/json", "{\"success\":true}");
        } catch (JSONException | NullPointerException e) {
            StubHttpsServer.respond(ex, 400, "text/plain", "bad resume data");
        }
    }
}
