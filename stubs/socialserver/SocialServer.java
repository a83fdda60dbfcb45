/*
 * Stand-in for the social SDK's server, not project code. It keeps applications, users, sessions
 * and their data in memory and answers, on the stand-in HTTPS server (stubserver.StubHttpsServer),
 * the paths the SDK calls under https://backend-api.example/v5 (ServerURL in assets/config.json):
 *   POST auth/guest, auth/{source}        a session for this device's guest, or for a connect token;
 *   GET/PUT me, POST me/profile_image      the current user;
 *   POST me/report_user, GET/POST me/metadata, GET me/identities, me/application/identities,
 *   me/application/random_users, me/access_token;
 *   POST/DELETE me/connect/{source}        connect or disconnect a plugin's identity;
 *   GET {source}/email/verify?email=       whether a user here or an account of the account service has this email;
 *   GET users?uuids=, users/check?email=;  GET applications/{appId}/config;
 *   GET me/application/leaderboards[/{key}], POST …/{key}/scores, GET …/{key}/scores|friends_scores;
 *   app data keys: GET/POST me/application/save_keys, GET …/available, PUT …/unresolve, PUT/DELETE …/{key},
 *   GET users/{id}/save_key, POST application/users/save_keys;
 *   GET applications/{appId}/achievements|leaderboards|recommendations, GET/DELETE
 *   applications/gift_types/{type}/external/{id};
 *   GET me/contacts, POST/DELETE me/contacts/{source} (friends found in Google contacts or by e-mail);
 *   the skin bundle the app config names, under https://backend-api.example/skins/, and the uploaded
 *   profile pictures, at the URLs the upload handed back (https://backend-api.example/images/…).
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
    /** key -> leaderboard: {"name", "description", "sorter", "is_asc", "version"} and its scores (uuid -> best) */
    public final Map<String, JSONObject> leaderboards = new java.util.LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> scores = new ConcurrentHashMap<>();
    /** uuid -> the uuids of its friends */
    public final Map<String, java.util.Set<String>> friends = new ConcurrentHashMap<>();
    /** uuid -> friend uuid -> the sources it was found in */
    private final Map<String, Map<String, java.util.Set<String>>> friendSources = new ConcurrentHashMap<>();
    /** uuid -> its app data keys: key -> "active", "selected", "unresolved" or "rejected" */
    public final Map<String, Map<String, String>> appDataKeys = new ConcurrentHashMap<>();
    /** the app's achievements, gift types (type/external id -> gift type) and recommended games */
    public final List<JSONObject> achievements = new ArrayList<>();
    public final Map<String, JSONObject> giftTypes = new ConcurrentHashMap<>();
    public final List<JSONObject> recommendations = new ArrayList<>();
    /** the config bundle the app config names (url, md5), or none, and its control settings */
    public volatile JSONObject configBundle = new JSONObject();
    public volatile JSONObject control = new JSONObject();

    private SocialServer() {
    }

    /** The server, routed on the stand-in HTTPS server (again, if it was taken down). */
    public static synchronized SocialServer start() {
        if (instance == null) {
            instance = new SocialServer();
        }
        StubHttpsServer.get().route(HOST, "/v5/", instance::handle);
        StubHttpsServer.get().route(HOST, "/skins/", instance::serveSkin);
        StubHttpsServer.get().route(HOST, "/images/", instance::serveImage);
        return instance;
    }

    /** Takes the server down: its requests then fail as a server that is not there. */
    public static void stop() {
        StubHttpsServer.get().unroute(HOST);
    }

    /** Forgets every user, session and datum. */
    public synchronized void reset() {
        dropConnections = false;
        users.clear();
        passwords.clear();
        sessions.clear();
        guests.clear();
        identities.clear();
        metadata.clear();
        reports.clear();
        leaderboards.clear();
        scores.clear();
        friends.clear();
        friendSources.clear();
        appDataKeys.clear();
        achievements.clear();
        giftTypes.clear();
        recommendations.clear();
        configBundle = new JSONObject();
        control = new JSONObject();
        skin = null;
        images.clear();
    }

    /** A leaderboard of the app (ascending: lower scores rank higher). */
    public synchronized void addLeaderboard(String key, String name, boolean ascending) throws JSONException {
        leaderboards.put(key, new JSONObject().put("key", key).put("name", name).put("description", name)
            .put("sorter", ascending ? "asc" : "desc").put("is_asc", ascending).put("version", 1).put("latest_version", 1));
        scores.put(key, new ConcurrentHashMap<>());
    }

    /** A score of a user, as if submitted elsewhere (kept only when better). */
    public synchronized void addScore(String key, String uuid, int score) {
        Map<String, Integer> board = scores.get(key);
        Integer old = board.get(uuid);
        if (old == null || (leaderboards.get(key).optBoolean("is_asc") ? score < old : score > old)) {
            board.put(uuid, score);
        }
    }

    /** A user's best score on a board, or null. */
    public Integer scoreOf(String key, String uuid) {
        return scores.get(key).get(uuid);
    }

    /** The board's users from best to worst (only those in {@code among}, if given). */
    private List<Map.Entry<String, Integer>> ranking(String key, java.util.Set<String> among) {
        boolean asc = leaderboards.get(key).optBoolean("is_asc");
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>();
        for (Map.Entry<String, Integer> e : scores.get(key).entrySet()) {
            if (among == null || among.contains(e.getKey())) ranked.add(Map.entry(e.getKey(), e.getValue()));
        }
        ranked.sort((a, b) -> asc ? Integer.compare(a.getValue(), b.getValue()) : Integer.compare(b.getValue(), a.getValue()));
        return ranked;
    }

    private java.util.Set<String> circle(String uuid) {
        java.util.Set<String> circle = new java.util.HashSet<>(friends.getOrDefault(uuid, java.util.Set.of()));
        circle.add(uuid);
        return circle;
    }

    private static int positionOf(List<Map.Entry<String, Integer>> ranked, String uuid) {
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getKey().equals(uuid)) return i + 1;
        }
        return -1;
    }

    private JSONObject leaderboardFor(String key, String uuid) throws JSONException {
        JSONObject board = new JSONObject(leaderboards.get(key).toString());
        Integer best = scores.get(key).get(uuid);
        board.put("entries", scores.get(key).size());
        if (best != null) {
            board.put("high_score", best);
            board.put("global_position", positionOf(ranking(key, null), uuid));
            board.put("contacts_position", positionOf(ranking(key, circle(uuid)), uuid));
        }
        return board;
    }

    /** A page (page, page_size) or the scores adjacent to a user (user_uuid) or to a score, friends only or all. */
    private JSONObject scoresOf(String key, String uuid, boolean friendsOnly, Map<String, String> query) throws JSONException {
        List<Map.Entry<String, Integer>> ranked = ranking(key, friendsOnly ? circle(uuid) : null);
        int from = 0;
        int to = ranked.size();
        int adjacent = Integer.parseInt(query.getOrDefault("adjacent", "-1"));
        if (query.containsKey("page")) {
            int pageSize = Integer.parseInt(query.getOrDefault("page_size", "10"));
            from = (Integer.parseInt(query.get("page")) - 1) * pageSize;
            to = from + pageSize;
        } else if (adjacent >= 0 && (query.containsKey("user_uuid") || query.containsKey("score"))) {
            int center;
            if (query.containsKey("user_uuid")) {
                center = positionOf(ranked, query.get("user_uuid")) - 1;
            } else {
                int score = Integer.parseInt(query.get("score"));
                boolean asc = leaderboards.get(key).optBoolean("is_asc");
                center = 0;
                while (center < ranked.size() && (asc ? ranked.get(center).getValue() <= score : ranked.get(center).getValue() >= score)) center++;
            }
            from = center - adjacent;
            to = center + adjacent + 1;
        }
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(ranked.size(), to); i++) {
            JSONObject user = users.get(ranked.get(i).getKey());
            list.put(new JSONObject().put("score", ranked.get(i).getValue()).put("position", i + 1)
                .put("user", new JSONObject().put("uuid", user.getString("uuid"))
                    .put("display_name", user.optString("display_name")).put("profile_image_url", user.opt("profile_image_url"))));
        }
        return new JSONObject().put("scores", list);
    }

    /** applications/{appId}/achievements|leaderboards|recommendations, applications/gift_types/{type}/external/{id} */
    private Object applicationCall(String method, String[] parts, Map<String, String> query) throws JSONException {
        if (parts.length == 5 && parts[1].equals("gift_types") && parts[3].equals("external")) {
            String id = parts[2] + "/" + parts[4];
            JSONObject giftType = giftTypes.get(id);
            if (giftType == null) return null;
            if (method.equals("DELETE")) giftTypes.remove(id);
            return giftType;
        }
        if (parts.length == 3 && parts[1].equals("leaderboards")) {
            return leaderboards.containsKey(parts[2]) ? new JSONArray().put(leaderboards.get(parts[2])) : null;
        }
        if (parts.length != 3) return null;
        switch (parts[2]) {
            case "achievements":
                return new JSONArray(achievements);
            case "leaderboards": {
                JSONArray list = new JSONArray();
                for (JSONObject board : leaderboards.values()) list.put(board);
                return list;
            }
            case "recommendations": {
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
                JSONArray list = new JSONArray();
                for (int i = offset; i < Math.min(recommendations.size(), offset + limit); i++) list.put(recommendations.get(i));
                return new JSONObject().put("applications", list);
            }
            default:
                return null;
        }
    }

    /** Links a user to its identity at a source (e.g. "google" and the Google account id), as a connect would. */
    public synchronized void linkIdentity(String uuid, String source, String uid) throws JSONException {
        identities.put(source + ":" + uid, uuid);
        users.get(uuid).put(source + "_uid", uid);
    }

    /** Whether the user has an identity at the source. */
    public boolean hasIdentity(String uuid, String source) {
        return identities.entrySet().stream().anyMatch(e -> e.getKey().startsWith(source + ":") && e.getValue().equals(uuid));
    }

    /** Makes two users friends, found in a source. */
    public synchronized void addFriend(String uuid, String friend, String source) {
        friendSources.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>()).computeIfAbsent(friend, f -> new java.util.HashSet<>()).add(source);
        friends.computeIfAbsent(uuid, u -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(friend);
    }

    private JSONObject contactsOf(String uuid) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, java.util.Set<String>> e : friendSources.getOrDefault(uuid, Map.of()).entrySet()) {
            list.put(new JSONObject().put("user", users.get(e.getKey())).put("source", new JSONArray(e.getValue())));
        }
        return new JSONObject().put("contacts", list);
    }

    /**
     * me/contacts[/{source}]: POST finds the user's friends in a source (Google: the contacts the
     * people service keeps for the account of the auth code; else the users with the given e-mails),
     * DELETE drops the friends found there.
     */
    private JSONObject contactsCall(String uuid, String method, String[] parts, String body) throws JSONException {
        if (parts.length == 2 && method.equals("GET")) {
            return contactsOf(uuid);
        }
        if (parts.length != 3) return null;
        String source = parts[2];
        if (method.equals("POST")) {
            JSONObject request = new JSONObject(body);
            java.util.Set<String> found = new java.util.HashSet<>();
            if (source.equals("google")) {
                String code = request.optString("auth_code");
                if (!code.startsWith("google-code-")) return null;
                for (String profileId : googlepeople.PeopleServer.start().profileIdsOf(code.substring("google-code-".length()))) {
                    String friend = identities.get("google:" + profileId);
                    if (friend != null) found.add(friend);
                }
            } else {
                JSONArray emails = request.optJSONArray("emails");
                for (int i = 0; emails != null && i < emails.length(); i++) {
                    for (JSONObject user : users.values()) {
                        if (user.optString("email").equalsIgnoreCase(emails.getString(i))) found.add(user.getString("uuid"));
                    }
                }
            }
            found.remove(uuid);
            for (String friend : found) addFriend(uuid, friend, source);
            return contactsOf(uuid);
        } else if (method.equals("DELETE")) {
            Map<String, java.util.Set<String>> mine = friendSources.getOrDefault(uuid, new ConcurrentHashMap<>());
            for (java.util.Iterator<Map.Entry<String, java.util.Set<String>>> it = mine.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, java.util.Set<String>> e = it.next();
                e.getValue().remove(source);
                if (e.getValue().isEmpty()) {
                    it.remove();
                    friends.getOrDefault(uuid, java.util.Set.of()).remove(e.getKey());
                }
            }
            return contactsOf(uuid);
        }
        return null;
    }

    private Map<String, String> keysOf(String uuid) {
        return appDataKeys.computeIfAbsent(uuid, u -> new java.util.LinkedHashMap<>());
    }

    private String selectedKeyOf(String uuid) {
        for (Map.Entry<String, String> e : keysOf(uuid).entrySet()) {
            if (e.getValue().equals("selected")) return e.getKey();
        }
        return null;
    }

    private JSONArray keysIn(String uuid, String state) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : keysOf(uuid).entrySet()) {
            if (e.getValue().equals(state)) list.put(e.getKey());
        }
        return list;
    }

    /** me/application/save_keys[/available|/unresolve|/{key}] */
    private JSONObject appDataKeyCall(String uuid, String method, String[] parts, String body) throws JSONException {
        Map<String, String> keys = keysOf(uuid);
        String sub = parts.length > 3 ? parts[3] : null;
        if (sub == null && method.equals("GET")) {
            String selected = selectedKeyOf(uuid);
            return new JSONObject().put("selected", selected == null ? JSONObject.NULL : selected)
                .put("rejected", keysIn(uuid, "rejected")).put("unresolved", keysIn(uuid, "unresolved"));
        } else if (sub == null && method.equals("POST")) {
            keys.putIfAbsent(new JSONObject(body).getString("uuid"), "active");
            return new JSONObject();
        } else if ("available".equals(sub)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : keys.entrySet()) {
                if (!e.getValue().equals("rejected")) list.put(e.getKey());
            }
            return new JSONObject().put("uuids", list);
        } else if ("unresolve".equals(sub) && method.equals("PUT")) {
            JSONArray list = new JSONObject(body).getJSONArray("app_data_keys");
            for (int i = 0; i < list.length(); i++) keys.put(list.getString(i), "unresolved");
            return new JSONObject();
        } else if (sub != null && method.equals("PUT")) {
            for (Map.Entry<String, String> e : keys.entrySet()) {
                if (e.getValue().equals("selected")) e.setValue("active");
            }
            keys.put(sub, "selected");
            for (Map.Entry<String, String> e : keys.entrySet()) {
                if (e.getValue().equals("unresolved")) e.setValue("active");
            }
            return new JSONObject();
        } else if (sub != null && method.equals("DELETE")) {
            if (!keys.containsKey(sub)) return null;
            keys.put(sub, "rejected");
            return new JSONObject();
        }
        return null;
    }

    /** me/application/leaderboards[/{key}[/scores|/friends_scores]] */
    private Object leaderboardCall(String uuid, String method, String[] parts, Map<String, String> query, String body) throws JSONException {
        if (parts.length == 3) {
            JSONArray list = new JSONArray();
            for (String key : leaderboards.keySet()) list.put(leaderboardFor(key, uuid));
            return list;
        }
        String key = parts[3];
        if (!leaderboards.containsKey(key)) return null;
        if (parts.length == 4) return leaderboardFor(key, uuid);
        if (parts[4].equals("scores") && method.equals("POST")) {
            addScore(key, uuid, new JSONObject(body).getJSONObject("leaderboard").getInt("score"));
            return leaderboardFor(key, uuid);
        }
        return scoresOf(key, uuid, parts[4].equals("friends_scores"), query);
    }

    private volatile byte[] skin;

    /** The app's skin bundle: a zip of these files, named in the app config with its MD5. */
    public synchronized void setSkin(Map<String, String> files) throws IOException, JSONException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        skin = bytes.toByteArray();
        String md5;
        try {
            md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(skin)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        configBundle = new JSONObject().put("url", "https://" + HOST + "/skins/" + md5 + ".zip").put("md5", md5);
    }

    private void serveSkin(HttpExchange ex) throws IOException {
        byte[] current = skin;
        if (current == null || !configBundle.optString("url").endsWith(ex.getRequestURI().getPath())) {
            StubHttpsServer.respond(ex, 404, "text/plain", "no such skin");
        } else {
            StubHttpsServer.respond(ex, 200, "application/zip", current);
        }
    }

    /** path -> an uploaded profile picture */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private void serveImage(HttpExchange ex) throws IOException {
        byte[] image = images.get(ex.getRequestURI().getPath());
        if (image == null) {
            StubHttpsServer.respond(ex, 404, "text/plain", "no such image");
        } else {
            String type = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(image));
            StubHttpsServer.respond(ex, 200, type == null ? "application/octet-stream" : type, image);
        }
    }

    /** The bytes of a multipart/form-data part, by its name, or null. */
    private static byte[] part(String body, String contentType, String name) {
        java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        int at = body.indexOf("name=\"" + name + "\"");
        int start = at < 0 ? -1 : body.indexOf("\r\n\r\n", at);
        int end = start < 0 || !boundary.find() ? -1 : body.indexOf("\r\n--" + boundary.group(1), start);
        return end < 0 ? null : body.substring(start + 4, end).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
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

    /** While true the server drops every connection unanswered, as when the network is gone. */
    public volatile boolean dropConnections;

    private void handle(HttpExchange ex) throws IOException {
        if (dropConnections) {
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/v5/".length());
        String method = ex.getRequestMethod();
        Map<String, String> query = StubHttpsServer.form(ex.getRequestURI().getRawQuery());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        // a multipart body (a picture) is kept byte for byte
        String body = new String(ex.getRequestBody().readAllBytes(), contentType != null && contentType.startsWith("multipart/")
            ? java.nio.charset.StandardCharsets.ISO_8859_1 : java.nio.charset.StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        try {
            synchronized (this) {
                Object data;
                if (parts[0].equals("auth") && parts.length == 2 && method.equals("POST")) {
                    data = login(parts[1], new JSONObject(body));
                } else if (parts[0].equals("applications") && parts.length == 3 && parts[2].equals("config")) {
                    data = new JSONObject().put("control", control).put("config_bundle", configBundle);
                } else if (parts[0].equals("applications")) {
                    data = applicationCall(method, parts, query);
                    if (data == null) {
                        error(ex, 404, "No such call " + method + " " + path);
                        return;
                    }
                } else if (parts.length == 3 && parts[1].equals("email") && parts[2].equals("verify")) {
                    data = verifyEmail(query.get("email"));
                } else {
                    String uuid = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Sid")));
                    if (uuid == null) {
                        error(ex, 205, "Invalid session");
                        return;
                    }
                    data = session(uuid, method, parts, query, body, contentType);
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

    /**
     * A new session: the device's guest, or the account of a connect token (made on first use; a
     * studio ("bigfish") token gives the user of its account at the account service, with its email and name).
     */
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
                JSONObject user = newUser(uuid).put("is_guest", false).put(source + "_uid", token);
                accountservice.AccountService.Account account = source.equals("bigfish")
                    ? accountservice.AccountService.start().accountOfToken(token) : null;
                if (account != null) {
                    user.put("email", account.email).put("display_name", account.name());
                }
                users.put(uuid, user);
                identities.put(source + ":" + token, uuid);
            }
        }
        String sid = newUuid();
        sessions.put(sid, uuid);
        return new JSONObject().put("sid", sid).put("user", users.get(uuid));
    }

    /**
     * The user id a connect plugin's token stands for: a Google ID token (as the sign-in stand-in
     * makes them, "google-id-{account id}") gives the account id; any other token is the id itself.
     */
    private static String token(JSONObject request) throws JSONException {
        if (request.has("id_token")) {
            String idToken = request.getString("id_token");
            return idToken.startsWith("google-id-") ? idToken.substring("google-id-".length()) : idToken;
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
        // an account of the studio's account service, with its password there
        if (accountservice.AccountService.start().account(email) != null) {
            return new JSONObject().put("exists", true).put("has_password", true);
        }
        for (Map.Entry<String, JSONObject> e : users.entrySet()) {
            if (email != null && email.equalsIgnoreCase(e.getValue().optString("email"))) {
                return new JSONObject().put("exists", true).put("has_password", passwords.containsKey(e.getKey()));
            }
        }
        return new JSONObject().put("exists", false).put("has_password", false);
    }

    private Object session(String uuid, String method, String[] parts, Map<String, String> query, String body,
                               String contentType) throws JSONException {
        JSONObject me = users.get(uuid);
        if (parts[0].equals("users") && parts.length == 3 && parts[2].equals("save_key")) {
            String selected = users.containsKey(parts[1]) ? selectedKeyOf(parts[1]) : null;
            return selected == null ? null : new JSONObject().put("uuid", selected);
        }
        if (parts[0].equals("application") && parts.length == 3 && parts[1].equals("users") && parts[2].equals("save_keys")) {
            JSONArray ids = new JSONObject(body).getJSONArray("user_uuids");
            JSONArray sets = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                String selected = selectedKeyOf(ids.getString(i));
                if (selected != null) sets.put(new JSONObject().put("user_uuid", ids.getString(i)).put("app_data_key_uuid", selected));
            }
            return new JSONObject().put("key_sets", sets);
        }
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
        if (parts.length >= 2 && parts[1].equals("contacts")) {
            return contactsCall(uuid, method, parts, body);
        }
        if (parts.length >= 3 && parts[1].equals("application") && parts[2].equals("save_keys")) {
            return appDataKeyCall(uuid, method, parts, body);
        }
        if (parts.length >= 3 && parts[1].equals("application") && parts[2].equals("leaderboards")) {
            return leaderboardCall(uuid, method, parts, query, body);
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
            case "POST profile_image": {
                byte[] picture = contentType != null && contentType.startsWith("multipart/form-data") ? part(body, contentType, "picture") : null;
                if (picture == null) {
                    return null;
                }
                String image = "/images/" + newUuid();
                images.put(image, picture);
                me.put("profile_image_url", "https://" + HOST + image);
                return new JSONObject().put("user", me);
            }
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
