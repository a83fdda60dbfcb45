/*
 * Stand-in for the SDK's placements service (https://api.placements.example): GET
 * /scenario/v1/scenario/gametoken/{game token}/placements (Basic authorization) answers the JSON
 * array of the placements active for the token's game. It keeps the active placements per game
 * (the game a token was issued for, as the identity stand-in knows it).
 */
package bfgservices;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubHttpsServer;

public final class PlacementsService {
    public static final String HOST = "api.placements.example";
    private static final String PATH = "/scenario/v1/scenario/gametoken/";
    private static PlacementsService instance;

    private final Map<String, List<String>> activeByGame = new ConcurrentHashMap<>();
    private volatile int requests;

    public static synchronized PlacementsService start() {
        if (instance == null) {
            instance = new PlacementsService();
        }
        StubHttpsServer.get().route(HOST, PATH, Routes.of(instance::handle));
        IdentityService.start();
        return instance;
    }

    public void setActivePlacements(String game, List<String> placements) {
        activeByGame.put(game, placements);
    }

    public int requests() {
        return requests;
    }

    private void handle(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            StubHttpsServer.respond(ex, 401, "text/plain", "authorization required");
            return;
        }
        JSONObject tokenRequest = parts.length == 2 && "placements".equals(parts[1]) ? IdentityService.start().requestFor(parts[0]) : null;
        if (!"GET".equals(ex.getRequestMethod()) || tokenRequest == null) {
            StubHttpsServer.respond(ex, 404, "text/plain", "unknown game token");
            return;
        }
        requests++;
        List<String> active = activeByGame.getOrDefault(tokenRequest.getString("gameExternalId"), List.of());
        StubHttpsServer.respond(ex, 200, "application/json", new JSONArray(active).toString());
    }
}
