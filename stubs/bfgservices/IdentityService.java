/*
 * Stand-in for the SDK's identity service (https://identity-service.example), which issues game
 * tokens: POST /identity/gameTokens with {bundleExternalId, gameExternalId, languageCode,
 * marketplace, version, platform} answers {"token": ...}. It keeps the tokens it issued and the
 * request each was issued for; one game, bundle, language, store and version keep one token.
 */
package bfgservices;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubHttpsServer;

public final class IdentityService {
    public static final String HOST = "identity-service.example";
    private static IdentityService instance;

    /** token -> the request body it was issued for */
    private final Map<String, JSONObject> issued = new ConcurrentHashMap<>();
    /** game/bundle/language/store/version -> token */
    private final Map<String, String> tokenFor = new ConcurrentHashMap<>();

    public static synchronized IdentityService start() {
        if (instance == null) {
            instance = new IdentityService();
        }
        StubHttpsServer.get().route(HOST, "/identity/gameTokens", Routes.of(instance::handle));
        return instance;
    }

    private void handle(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubHttpsServer.respond(ex, 405, "text/plain", "POST only");
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(StubHttpsServer.body(ex));
        } catch (Exception e) {
            StubHttpsServer.respond(ex, 400, "text/plain", "body is not JSON");
            return;
        }
        for (String field : new String[]{"bundleExternalId", "gameExternalId", "marketplace", "platform"}) {
            if (body.optString(field, "").isEmpty()) {
                StubHttpsServer.respond(ex, 400, "application/json", "{\"error\":\"missing " + field + "\"}");
                return;
            }
        }
        String key = body.optString("gameExternalId") + "|" + body.optString("bundleExternalId") + "|"
                + body.optString("languageCode") + "|" + body.optString("marketplace") + "|" + body.optString("version");
        String token = tokenFor.computeIfAbsent(key, k -> UUID.randomUUID().toString());
        issued.put(token, body);
        StubHttpsServer.respond(ex, 200, "application/json", new JSONObject().put("token", token).toString());
    }

    /** The request a token was issued for, or null if this service never issued it. */
    public JSONObject requestFor(String token) {
        return issued.get(token);
    }
}
