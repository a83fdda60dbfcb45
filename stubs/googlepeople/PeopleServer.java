/*
 * Stand-in for Google's People API, not project code. It answers, on the stand-in HTTPS server
 * (stubserver.StubHttpsServer), GET https://people.googleapis.com/v1/people/me/connections for a
 * bearer token that the GoogleAuthUtil stand-in issued, with the connections kept for that account;
 * any other token is refused (401).
 */
package googlepeople;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubHttpsServer;

public final class PeopleServer {
    public static final String HOST = "people.googleapis.com";

    private static PeopleServer instance;

    /** account name -> its connections (People API person objects) */
    private final Map<String, List<JSONObject>> connections = new ConcurrentHashMap<>();

    private PeopleServer() {
    }

    public static synchronized PeopleServer start() {
        if (instance == null) {
            instance = new PeopleServer();
        }
        StubHttpsServer.get().route(HOST, "/v1/people/me/connections", instance::handle);
        return instance;
    }

    public void reset() {
        connections.clear();
    }

    /** A contact of the account: its profile id, name and photo. */
    public void addConnection(String account, String profileId, String name, String photoUrl) throws JSONException {
        JSONObject primary = new JSONObject().put("primary", true);
        connections.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(new JSONObject()
            .put("metadata", new JSONObject().put("sources", new JSONArray().put(new JSONObject().put("type", "PROFILE").put("id", profileId))))
            .put("names", new JSONArray().put(new JSONObject().put("displayName", name).put("metadata", primary)))
            .put("photos", new JSONArray().put(new JSONObject().put("url", photoUrl).put("metadata", primary))));
    }

    /** The profile ids of an account's connections (the social server stand-in reads them with an auth code). */
    public List<String> profileIdsOf(String account) throws JSONException {
        List<String> ids = new java.util.ArrayList<>();
        for (JSONObject person : connections.getOrDefault(account, List.of())) {
            ids.add(person.getJSONObject("metadata").getJSONArray("sources").getJSONObject(0).getString("id"));
        }
        return ids;
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String account = auth != null && auth.startsWith("Bearer ") ? GoogleAuthUtil.accountOfToken(auth.substring(7)) : null;
        if (account == null) {
            StubHttpsServer.respond(ex, 401, "application/json", "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
            return;
        }
        try {
            JSONObject reply = new JSONObject();
            List<JSONObject> list = connections.get(account);
            if (list != null && !list.isEmpty()) {
                reply.put("connections", new JSONArray(list)).put("totalItems", list.size());
            }
            StubHttpsServer.respond(ex, 200, "application/json", reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
