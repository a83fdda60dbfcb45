/*
 * Stand-in for Leanplum's API server, not project code. It answers, on the stand-in HTTPS server
 * (stubserver.StubHttpsServer), the Leanplum SDK's POST https://api.leanplum.com/api: a batch
 * ("multi", its requests in the "data" field) or one request, each answered in order with success
 * under its request id.
 * A start or variables request gets the values the service holds for the app's variables (vars; none
 * unless a test sets them, so the SDK keeps its defaults). Each request is kept, with its parameters,
 * as the service received it.
 */
package leanplumserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubHttpsServer;

public final class LeanplumServer {
    public static final String HOST = "api.leanplum.com";
    private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);

    private static LeanplumServer instance;

    /** The values the service holds for the app's variables, by name. */
    public final Map<String, Object> vars = new ConcurrentHashMap<>();

    /** The requests received, in order: their parameters, "action" among them. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private LeanplumServer() {
    }

    public static synchronized LeanplumServer start() {
        if (instance == null) {
            instance = new LeanplumServer();
        }
        StubHttpsServer.get().route(HOST, "/api", instance::handle);
        return instance;
    }

    /** The parameters of the last request received with that action, or null. */
    public JSONObject last(String action) {
        JSONObject found = null;
        for (JSONObject request : requests) {
            if (action.equals(request.optString("action"))) found = request;
        }
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> fields = fields(ex);
            List<JSONObject> batch = new ArrayList<>();
            if ("multi".equals(fields.get("action"))) {
                JSONArray data = new JSONObject(fields.get("data")).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) batch.add(data.getJSONObject(i));
            } else {
                batch.add(new JSONObject(fields));
            }
            JSONArray answers = new JSONArray();
            for (JSONObject request : batch) {
                requests.add(request);
                JSONObject answer = new JSONObject().put("success", true).put("reqId", request.optString("reqId"));
                String action = request.optString("action");
                if (action.equals("start") || action.equals("getVars")) {
                    answer.put("vars", new JSONObject(vars)).put("messages", new JSONObject()).put("regions", new JSONObject())
                        .put("variants", new JSONArray()).put("isRegistered", false);
                }
                answers.put(answer);
            }
            StubHttpsServer.respond(ex, 200, "application/json", new JSONObject().put("response", answers).toString());
        } catch (JSONException e) {
            StubHttpsServer.respond(ex, 400, "application/json", "{\"response\":[{\"success\":false,\"error\":{\"message\":\"" + e.getMessage() + "\"}}]}");
        }
    }

    /** The request's fields: multipart form data (as the SDK posts), else a query or urlencoded body. */
    private static Map<String, String> fields(HttpExchange ex) throws IOException {
        String body = StubHttpsServer.body(ex);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            Map<String, String> fields = StubHttpsServer.form(ex.getRequestURI().getRawQuery());
            fields.putAll(StubHttpsServer.form(body));
            return fields;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher part = PART.matcher(body);
        while (part.find()) {
            fields.put(part.group(1), part.group(2));
        }
        return fields;
    }
}
