/*
 * Stand-in for the SDK's consent service (https://consent.example): GET
 * /consent-service/mobile/v2/appstore/{store}/bundleids/{bundle}/languages/{language}/countries/{country}/policies
 * answers the JSON array of consent policies the player must see, in the requested language
 * (English when the service has none in it). It keeps its policies per language.
 */
package bfgservices;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubHttpsServer;

public final class ConsentService {
    public static final String HOST = "consent.example";
    private static final String PATH = "/consent-service/mobile/v2/appstore/";
    private static ConsentService instance;

    private final Map<String, JSONArray> policiesByLanguage = new ConcurrentHashMap<>();
    private volatile int requests;

    public static synchronized ConsentService start() {
        if (instance == null) {
            instance = new ConsentService();
            instance.reset();
        }
        StubHttpsServer.get().route(HOST, PATH, Routes.of(instance::handle));
        return instance;
    }

    /** Back to the service's own policies: the terms of service, then targeted advertising. */
    public void reset() {
        try {
            JSONArray english = new JSONArray()
                    .put(new JSONObject()
                            .put("id", "1f6f0a52-6a0e-4c55-9d3f-5c1b1f0a0001")
                            .put("title", "Terms of Service")
                            .put("languageCode", "en")
                            .put("policyText", "<p>By playing you agree to the <a href=\"https://consent.example/terms\">Terms of Service</a>.</p>")
                            .put("instructionText", "Tap Accept to continue.")
                            .put("optInText", new JSONArray())
                            .put("acceptButtonText", "Accept")
                            .put("declineButtonText", "")
                            .put("config", new JSONObject().put("optional", false).put("ageVerification", false).put("minimalAge", 0))
                            .put("controls", new JSONArray()))
                    .put(new JSONObject()
                            .put("id", "1f6f0a52-6a0e-4c55-9d3f-5c1b1f0a0002")
                            .put("title", "Personalised Ads")
                            .put("languageCode", "en")
                            .put("policyText", "<p>Partners may show you ads based on your interests. See https://consent.example/ads</p>")
                            .put("instructionText", "Choose what you allow.")
                            .put("optInText", new JSONArray().put("Show me ads for my interests"))
                            .put("acceptButtonText", "Accept")
                            .put("declineButtonText", "Decline")
                            .put("config", new JSONObject().put("optional", true).put("ageVerification", false).put("minimalAge", 0))
                            .put("controls", new JSONArray().put("THIRDPARTYTARGETEDADVERTISING")));
            policiesByLanguage.clear();
            policiesByLanguage.put("en", english);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void putPolicies(String language, JSONArray policies) {
        policiesByLanguage.put(language, policies);
    }

    public int requests() {
        return requests;
    }

    private void handle(HttpExchange ex) throws Exception {
        // {store}/bundleids/{bundle}/languages/{language}/countries/{country}/policies
        String[] parts = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
        if (!"GET".equals(ex.getRequestMethod()) || parts.length != 8 || !"policies".equals(parts[7])) {
            StubHttpsServer.respond(ex, 404, "text/plain", "no such consent resource");
            return;
        }
        requests++;
        JSONArray policies = policiesByLanguage.getOrDefault(parts[4], policiesByLanguage.get("en"));
        StubHttpsServer.respond(ex, 200, "application/json", policies.toString());
    }
}
