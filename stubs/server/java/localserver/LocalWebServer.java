// Stand-in for the app's web back end and the places search service: a small HTTP server on 127.0.0.1
// that serves the JSON documents of AppConfig's URLs (and the images and audio they name) from
// stubs/server/documents, and answers the nearby search from documents/places.json, nearest first.
package localserver;

import com.dalletro.prayer_times.support.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LocalWebServer {
    /** Searches answered before the service says OVER_QUERY_LIMIT, as the real one does past its quota. */
    public int searchQuota = 100;
    /** Farthest place (metres) a nearby search returns. */
    public double searchRadius = 50000;
    private final File root;
    private HttpServer server;

    public LocalWebServer(File root) {
        this.root = root;
    }

    public static LocalWebServer startDefault() throws IOException {
        LocalWebServer server = new LocalWebServer(new File("stubs/server/documents"));
        server.start();
        server.pointAppConfig();
        return server;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's URL settings at this server. */
    public void pointAppConfig() {
        String json = baseUrl() + "/json/";
        AppConfig.LIVE_JSON_URL = json + "live.json";
        AppConfig.IMAGES_JSON_URL = json + "images.json";
        AppConfig.QURAN_JSON_URL = json + "quran.json";
        AppConfig.HELP_AR_JSON_URL = json + "help_ar.json";
        AppConfig.HELP_EN_JSON_URL = json + "help_en.json";
        AppConfig.PRIVACY_POLICY_AR_URL = json + "privacy_policy_ar.json";
        AppConfig.PRIVACY_POLICY_EN_URL = json + "privacy_policy_en.json";
        AppConfig.INFO_JSON_URL = json + "json/info.json";
        AppConfig.NEARBY_SEARCH_URL = baseUrl() + "/maps/api/place/nearbysearch/json?";
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        try {
            if (uri.getPath().equals("/maps/api/place/nearbysearch/json")) {
                send(exchange, 200, "application/json; charset=utf-8", nearby(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(root, uri.getPath());
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                // The documents name their files under "http://127.0.0.1:PORT/".
                body = new String(body, StandardCharsets.UTF_8).replace("http://127.0.0.1:PORT", baseUrl()).getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=utf-8", body);
            } else {
                send(exchange, 200, "application/octet-stream", body);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads only the location parameter; the radius, type, keyword and key that the real nearby
     * search takes are ignored, and the searchRadius field sets the radius instead.
     */
    private String nearby(String query) throws Exception {
        double lat = Double.NaN, lng = Double.NaN;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("location=") && pair.contains(",")) {
                String[] latLng = pair.substring(9).split(",");
                lat = Double.parseDouble(latLng[0]);
                lng = Double.parseDouble(latLng[1]);
            }
        }
        JSONObject answer = new JSONObject();
        if (Double.isNaN(lat) || Double.isNaN(lng)) return answer.put("status", "INVALID_REQUEST").toString();
        if (searchQuota-- <= 0) return answer.put("status", "OVER_QUERY_LIMIT").toString();
        JSONArray places = new JSONArray(new String(Files.readAllBytes(new File(root, "places.json").toPath()), StandardCharsets.UTF_8));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
            double distance = distance(lat, lng, location.getDouble("lat"), location.getDouble("lng"));
            if (distance <= searchRadius) found.add(place.put("distance", distance));
        }
        // Results are always sorted nearest first, whereas the real service ranks by prominence
        // unless rankby=distance is requested.
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        JSONArray results = new JSONArray();
        for (JSONObject place : found) {
            place.remove("distance");
            results.put(place);
        }
        // Every match comes back in one answer with no next_page_token, whereas the real service
        // returns at most 20 results per page.
        return answer.put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results).toString();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
