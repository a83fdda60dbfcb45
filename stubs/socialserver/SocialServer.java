/*
 * Stand-in for the social SDK's server, not project code. It keeps applications, users, sessions
 * and their data in memory and answers, on the stand-in HTTPS server (stubserver.StubHttpsServer),
 * the paths the SDK calls under https://backend-api.example/v5 (ServerURL in assets/config.json):
 *   POST auth/guest, auth/{source}        a session for this device's guest, or for a connect token;
 *   GET/PUT me, POST me/profile_image      the current user;
 *   POST me/report_user, GET/POST me/metadata, GET me/identities, me/application/identities,
 *   me/application/random_users, me/access_token;
 *   POST/DELETE me/connect/{source}        connect or disconnect a plugin's identity;
 *   GET {source}/email/verify?email=       whether an account has this email;
 *   GET users?uuids=, users/check?email=;  GET applications/{appId}/config.
 * Replies are {"data": …}; errors are {"error": {"code", "message"}} (205: the session is unknown).
 */
package socialserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubHttpsServer;

public final class SocialServer {
    public static final String HOST = "backend-api.example";

    private static SocialServer instance;

    /** uuid -> user (server field names) */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** uuid -> password, for accounts that have one */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** session id -> uuid */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** device id -> guest uuid */
    private final Map<String, String> guests = new ConcurrentHashMap<>();
    /** "source:token" -> uuid */
    private final Map<String, String> identities = new ConcurrentHashMap<>();
    /** uuid -> custom metadata */
    private final Map<String, JSONObject> metadata = new ConcurrentHashMap<>();
    /** reports of users, in order: {"reporter", "user", "data"} */
    public final List<JSONObject> reports = new ArrayList<>();
    /** the config bundle the app config names (url, md5), or none */
    public volatile JSONObject configBundle = new JSONObject();

    private SocialServer() {
    }

    /** The server, routed on the stand-in HTTPS server (again, if it was taken down). */
    public static synchronized SocialServer start() {
        if (instance == null) {
            instance = new SocialServer();
        }
        StubHttpsServer.get().route(HOST, "/v5/", instance::handle);
        return instance;
    }

    /** Takes the server down: its requests then fail as a server that is not there. */
    public static void stop() {
        StubHttpsServer.get().unroute(HOST);
    }

    /** Forgets every user, session and datum. */
    public synchronized void reset() {
        users.clear();
        passwords.clear();
        sessions.clear();
        guests.clear();
        identities.clear();
        metadata.clear();
        reports.clear();
        configBundle = new JSONObject();
    }

    /** An account with an email (and a password, if given), as if made elsewhere; returns its uuid. */
    public synchronized String addAccount(String email, String password, String displayName) throws JSONException {
        String uuid = newUuid();
        JSONObject user = newUser(uuid);
        user.put("email", email).put("display_name", displayName).put("is_guest", false);
        users.put(uuid, user);
        if (password != null) {
            passwords.put(uuid, password);
        }
        return uuid;
    }

    private static String newUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject newUser(String uuid) throws JSONException {
        return new JSONObject().put("uuid", uuid).put("username", "user" + uuid.substring(0, 8))
            .put("display_name", "Guest").put("is_guest", true);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/v5/".length());
        String method = ex.getRequestMethod();
        Map<String, String> query = StubHttpsServer.form(ex.getRequestURI().getRawQuery());
        String body = StubHttpsServer.body(ex);
        String[] parts = path.split("/");
        try {
            synchronized (this) {
                JSONObject data;
                if (parts[0].equals("auth") && parts.length == 2 && method.equals("POST")) {
                    data = login(parts[1], new JSONObject(body));
                } else if (parts[0].equals("applications") && parts.length == 3 && parts[2].equals("config")) {
                    data = new JSONObject().put("control", new JSONObject()).put("config_bundle", configBundle);
                } else if (parts.length == 3 && parts[1].equals("email") && parts[2].equals("verify")) {
                    data = verifyEmail(query.get("email"));
                } else {
                    String uuid = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Sid")));
                    if (uuid == null) {
                        error(ex, 205, "Invalid session");
                        return;
                    }
                    data = session(uuid, method, parts, query, body, ex.getRequestHeaders().getFirst("Content-Type"));
                    if (data == null) {
                        error(ex, 404, "No such call " + method + " " + path);
                        return;
                    }
                }
                StubHttpsServer.respond(ex, 200, "application/json", new JSONObject().put("data", data).toString());
            }
        } catch (JSONException e) {
            error(ex, 400, "Bad request: " + e.getMessage());
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        try {
            StubHttpsServer.respond(ex, 200, "application/json", new JSONObject()
                .put("error", new JSONObject().put("code", code).put("message", message)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A new session: the device's guest, or the account of a connect token (made on first use). */
    private JSONObject login(String source, JSONObject request) throws JSONException {
        String uuid;
        if (source.equals("guest")) {
            String device = request.getString("device_id");
            uuid = guests.get(device);
            if (uuid == null) {
                uuid = newUuid();
                users.put(uuid, newUser(uuid));
                guests.put(device, uuid);
            }
        } else {
            String token = token(request);
            uuid = identities.get(source + ":" + token);
            if (uuid == null) {
                uuid = newUuid();
                users.put(uuid, newUser(uuid).put("is_guest", false).put(source + "_uid", token));
                identities.put(source + ":" + token, uuid);
            }
        }
        String sid = newUuid();
        sessions.put(sid, uuid);
        return new JSONObject().put("sid", sid).put("user", users.get(uuid));
    }

    /** The token a connect plugin sent: its id token, else its auth key's value. */
    private static String token(JSONObject request) throws JSONException {
        if (request.has("id_token")) {
            return request.getString("id_token");
        }
        for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("device_id") && !key.equals("auth_token")) {
                return request.getString(key);
            }
        }
        throw new JSONException("no token");
    }

    private JSONObject verifyEmail(String email) throws JSONException {
        for (Map.Entry<String, JSONObject> e : users.entrySet()) {
            if (email != null && email.equalsIgnoreCase(e.getValue().optString("email"))) {
                return new JSONObject().put("exists", true).put("has_password", passwords.containsKey(e.getKey()));
            }
        }
        return new JSONObject().put("exists", false).put("has_password", false);
    }

    private JSONObject session(String uuid, String method, String[] parts, Map<String, String> query, String body,
                               String contentType) throws JSONException {
        JSONObject me = users.get(uuid);
        if (parts[0].equals("users")) {
            JSONArray found = new JSONArray();
            if (parts.length == 1 && query.containsKey("uuids")) {
                for (String id : query.get("uuids").split(",")) {
                    if (users.containsKey(id)) found.put(users.get(id));
                }
            } else if (parts.length == 2 && parts[1].equals("check")) {
                for (JSONObject user : users.values()) {
                    if (user.optString("email").equalsIgnoreCase(query.get("email"))) found.put(user);
                }
            } else {
                return null;
            }
            return new JSONObject().put("users", found);
        }
        if (!parts[0].equals("me")) {
            return null;
        }
        String call = String.join("/", java.util.Arrays.copyOfRange(parts, 1, parts.length));
        switch (method + " " + call) {
            case "GET ":
                return new JSONObject().put("user", me);
            case "PUT ": {
                JSONObject changes = new JSONObject(body).getJSONObject("user");
                for (String key : new String[] {"display_name", "name", "email", "gender", "birthdate"}) {
                    if (changes.has(key) && !changes.isNull(key)) me.put(key, changes.get(key));
                }
                return new JSONObject().put("user", me);
            }
            case "POST profile_image":
                if (contentType == null || !contentType.startsWith("multipart/form-data") || !body.contains("name=\"picture\"")) {
                    return null;
                }
                me.put("profile_image_url", "https://" + HOST + "/images/" + uuid + ".png");
                return new JSONObject().put("user", me);
            case "POST report_user": {
                JSONObject request = new JSONObject(body);
                String reported = request.getJSONObject("user").getString("uuid");
                if (!users.containsKey(reported)) return null;
                reports.add(new JSONObject().put("reporter", uuid).put("user", reported).put("data", request.opt("data")));
                return new JSONObject();
            }
            case "GET metadata":
                return new JSONObject().put("custom_metadata", metadata.getOrDefault(uuid, new JSONObject()).toString());
            case "POST metadata":
                metadata.put(uuid, new JSONObject(body).getJSONObject("custom_metadata"));
                return new JSONObject();
            case "GET identities":
            case "GET application/identities": {
                JSONArray ids = new JSONArray();
                for (Map.Entry<String, String> e : identities.entrySet()) {
                    if (e.getValue().equals(uuid)) ids.put(e.getKey().substring(0, e.getKey().indexOf(':')));
                }
                return new JSONObject().put("identities", ids);
            }
            case "GET application/random_users": {
                JSONArray found = new JSONArray();
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
                for (JSONObject user : users.values()) {
                    if (found.length() < limit && !user.getString("uuid").equals(uuid)) found.put(user);
                }
                return new JSONObject().put("users", found);
            }
            case "GET access_token":
                return new JSONObject().put("access_token", "at-" + uuid);
            default:
                if (parts.length == 3 && parts[1].equals("connect")) {
                    return connect(uuid, parts[2], method, body);
                }
                return null;
        }
    }

    private JSONObject connect(String uuid, String source, String method, String body) throws JSONException {
        JSONObject me = users.get(uuid);
        if (method.equals("POST")) {
            JSONObject request = new JSONObject(body);
            String token = token(request);
            String owner = identities.get(source + ":" + token);
            boolean connected = owner == null || owner.equals(uuid);
            if (connected) {
                identities.put(source + ":" + token, uuid);
                me.put(source + "_uid", token);
                me.put("is_guest", false);
            }
            return new JSONObject().put(source, new JSONObject().put("connected", connected)
                .put("auth_token_consumed", connected && request.has("auth_token"))).put("user", me);
        } else if (method.equals("DELETE")) {
            identities.entrySet().removeIf(e -> e.getKey().startsWith(source + ":") && e.getValue().equals(uuid));
            me.remove(source + "_uid");
            return new JSONObject().put("user", me);
        }
        return null;
    }
}
