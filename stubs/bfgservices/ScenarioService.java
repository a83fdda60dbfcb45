/*
 * Stand-in for the SDK's scenario service (https://scenario.example): GET /scenario/v2/scenario
 * ?user=...&gametoken=...&placement=... answers the interstitial scenario kept for the placement
 * (404 for a placement it has none for); GET /scenario/assets/{name}.png serves the scenario's
 * placeholder images (one solid colour each); POST /scenario/v1/transitions/{id} records a
 * tracked transition. Scenarios are localized: an overlay's payload is an object keyed by language.
 */
package bfgservices;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import stubserver.StubHttpsServer;

public final class ScenarioService {
    public static final String HOST = "scenario.example";
    private static final String ASSETS = "https://" + HOST + "/scenario/assets/";
    private static ScenarioService instance;

    private final Map<String, JSONObject> scenarioByPlacement = new ConcurrentHashMap<>();
    /** image name -> {width, height, rgb} */
    private final Map<String, int[]> images = new ConcurrentHashMap<>();
    private final List<String> trackedTransitions = new CopyOnWriteArrayList<>();
    private final List<String> imagesServed = new CopyOnWriteArrayList<>();

    public static synchronized ScenarioService start() {
        if (instance == null) {
            instance = new ScenarioService();
            instance.addSpringSale();
        }
        StubHttpsServer.get()
                .route(HOST, "/scenario/v2/scenario", Routes.of(instance::scenario))
                .route(HOST, "/scenario/assets/", Routes.of(instance::asset))
                .route(HOST, "/scenario/v1/transitions/", Routes.of(instance::transition));
        IdentityService.start();
        return instance;
    }

    public List<String> trackedTransitions() {
        return trackedTransitions;
    }

    public List<String> imagesServed() {
        return imagesServed;
    }

    private static JSONObject hotspot(String transitionId, float[] land, float[] port) throws Exception {
        return new JSONObject().put("transitionId", transitionId).put("frames", new JSONObject()
                .put("HDL", new JSONObject().put("x1", land[0]).put("y1", land[1]).put("x2", land[2]).put("y2", land[3]))
                .put("HDP", new JSONObject().put("x1", port[0]).put("y1", port[1]).put("x2", port[2]).put("y2", port[3])));
    }

    private JSONObject overlay(String id, String landImage, String portImage, int rgb, JSONArray hotspots, String metadata) throws Exception {
        images.put(landImage, new int[]{800, 480, rgb});
        images.put(portImage, new int[]{480, 800, rgb});
        JSONObject overlay = new JSONObject().put("id", id).put("immutableId", id + "-v1")
                .put("assets", new JSONObject()
                        .put("HDL", new JSONObject().put("backgroundImageURL", ASSETS + landImage))
                        .put("HDP", new JSONObject().put("backgroundImageURL", ASSETS + portImage)))
                .put("hotspots", hotspots);
        return metadata == null ? overlay : overlay.put("metadata", new JSONObject().put("en", metadata));
    }

    private static JSONObject transition(String id, String type, String toOverlayId, boolean tracked) throws Exception {
        JSONObject transition = new JSONObject().put("id", id).put("immutableId", id + "-v1").put("type", type).put("tracked", tracked);
        return toOverlayId == null ? transition : transition.put("toOverlayId", toOverlayId);
    }

    /** The scenario for "level_complete": an offer, and the coin pack it leads to. */
    private void addSpringSale() {
        try {
            float[] closeLand = {720, 0, 800, 80}, closePort = {400, 0, 480, 80};
            JSONObject scenario = new JSONObject()
                    .put("id", "spring_sale")
                    .put("language", "en")
                    .put("startTransitionId", "start")
                    .put("clientProperties", new JSONObject().put("gutterPercent", 5))
                    .put("overlays", new JSONArray()
                            .put(overlay("offer", "offer_land.png", "offer_port.png", 0x1565C0, new JSONArray()
                                    .put(hotspot("close", closeLand, closePort))
                                    .put(hotspot("more", new float[]{200, 300, 600, 420}, new float[]{90, 600, 390, 720})), null))
                            .put(overlay("pack", "pack_land.png", "pack_port.png", 0x2E7D32, new JSONArray()
                                    .put(hotspot("close", closeLand, closePort))
                                    .put(hotspot("buy", new float[]{200, 300, 600, 420}, new float[]{90, 600, 390, 720})), "{\"reward\":\"coins\"}")))
                    .put("transitions", new JSONArray()
                            .put(transition("start", "START", "offer", false))
                            .put(transition("close", "HARD_CLOSE", null, true))
                            .put(transition("more", "TRIGGER_OVERLAY", "pack", true))
                            .put(transition("buy", "TRIGGER_PURCHASE", null, true).put("payload", true)
                                    .put("sku", new JSONObject().put("play", "com.taldevik.acecasino.coins1").put("amazon", "com.taldevik.acecasino.coins1.amazon"))));
            scenarioByPlacement.put("level_complete", scenario);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean knownToken(String token) {
        return token != null && IdentityService.start().requestFor(token) != null;
    }

    private void scenario(HttpExchange ex) throws Exception {
        Map<String, String> query = StubHttpsServer.form(ex.getRequestURI().getRawQuery());
        if (!knownToken(query.get("gametoken"))) {
            StubHttpsServer.respond(ex, 403, "text/plain", "unknown game token");
            return;
        }
        JSONObject scenario = scenarioByPlacement.get(String.valueOf(query.get("placement")).toLowerCase());
        if (scenario == null) {
            StubHttpsServer.respond(ex, 404, "text/plain", "no scenario for this placement");
            return;
        }
        StubHttpsServer.respond(ex, 200, "application/json", scenario.toString());
    }

    private void asset(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/scenario/assets/".length());
        int[] spec = images.get(name);
        if (spec == null) {
            StubHttpsServer.respond(ex, 404, "text/plain", "no such image");
            return;
        }
        BufferedImage image = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(spec[2]));
        g.fillRect(0, 0, spec[0], spec[1]);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        imagesServed.add(name);
        StubHttpsServer.respond(ex, 200, "image/png", png.toByteArray());
    }

    private void transition(HttpExchange ex) throws Exception {
        Map<String, String> query = StubHttpsServer.form(ex.getRequestURI().getRawQuery());
        if (!"POST".equals(ex.getRequestMethod()) || !knownToken(query.get("gametoken"))) {
            StubHttpsServer.respond(ex, 403, "text/plain", "refused");
            return;
        }
        trackedTransitions.add(ex.getRequestURI().getPath().substring("/scenario/v1/transitions/".length()));
        StubHttpsServer.respond(ex, 200, "application/json", "{}");
    }
}
