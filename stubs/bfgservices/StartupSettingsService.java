/*
 * Stand-in for the SDK's startup-settings service (the mobile toolset server,
 * https://mobile.example or https://mts.example): GET
 * /startup/settings/v1/{language}/{bundle id}/{app version} answers the settings kept for that
 * bundle (vendors with their date windows, reporting percentage, notifications, verification
 * mode), or the service's defaults for a bundle it has none for.
 */
package bfgservices;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubHttpsServer;

public final class StartupSettingsService {
    public static final String HOST = "mobile.example";
    public static final String OTHER_HOST = "mts.example";
    private static final String PATH = "/startup/settings/v1/";
    private static StartupSettingsService instance;

    private final Map<String, JSONObject> settingsByBundle = new ConcurrentHashMap<>();
    private volatile int requests;

    public static synchronized StartupSettingsService start() {
        if (instance == null) {
            instance = new StartupSettingsService();
        }
        StubHttpsServer.get().route(HOST, PATH, Routes.of(instance::handle)).route(OTHER_HOST, PATH, Routes.of(instance::handle));
        return instance;
    }

    /** The settings this service answers for {@code bundleId} from now on. */
    public void putSettings(String bundleId, JSONObject settings) {
        settingsByBundle.put(bundleId, settings);
    }

    public int requests() {
        return requests;
    }

    private static JSONObject defaults() throws Exception {
        return new JSONObject()
                .put("vendors", new JSONArray())
                .put("reportingPercentage", 100)
                .put("notifications", new JSONArray());
    }

    private void handle(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
        if (!"GET".equals(ex.getRequestMethod()) || parts.length != 3) {
            StubHttpsServer.respond(ex, 404, "text/plain", "expected GET " + PATH + "{language}/{bundle}/{version}");
            return;
        }
        requests++;
        JSONObject settings = settingsByBundle.getOrDefault(parts[1], defaults());
        StubHttpsServer.respond(ex, 200, "application/json", settings.toString());
    }
}
