// Stand-in for the routing server (the OSRM v5 route API), written for this project's tests and
// tries from the app's own route requests (RoadToClientRequest, RoadRequest, json/osrm/*).
//   GET /route/v1/driving/{lng},{lat};{lng},{lat}[;...][?steps=true]
//   -> {"code":"Ok","routes":[{"distance":m,"duration":s,"geometry":"<polyline, 1e5>",
//        "legs":[{"distance":m,"duration":s,"steps":[{"distance":m,"duration":s}]}]}]}
// The route runs in straight lines between the given points; lengths are haversine metres and the
// duration is taken at a fixed 36 km/h (10 m/s). Each leg has one step. Query options are ignored.
// Usage: java -cp <classpath> stubs/servers/RoutingServer.java [port=5000]
// The app's routing URL setting is then http://127.0.0.1:PORT.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RoutingServer {

    static final String PREFIX = "/route/v1/driving/";
    static final double SPEED = 10.0; // metres per second (36 km/h)

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RoutingServer::handle);
        server.start();
        System.out.println("RoutingServer on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonObject body;
        if (!path.startsWith(PREFIX)) {
            status = 400;
            body = error("InvalidUrl", "URL string malformed");
        } else {
            try {
                body = route(path.substring(PREFIX.length()));
            } catch (RuntimeException e) {
                status = 400;
                body = error("InvalidQuery", "Query string malformed: " + e.getMessage());
            }
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** coords: "lng,lat;lng,lat[;...]" (an optional ".json" suffix is allowed). */
    static JsonObject route(String coords) {
        if (coords.endsWith(".json")) {
            coords = coords.substring(0, coords.length() - 5);
        }
        String[] points = coords.split(";");
        if (points.length < 2) {
            throw new IllegalArgumentException("at least two coordinates needed");
        }
        double[] lat = new double[points.length], lng = new double[points.length];
        for (int i = 0; i < points.length; i++) {
            String[] p = points[i].split(",");
            if (p.length != 2) {
                throw new IllegalArgumentException("bad coordinate " + points[i]);
            }
            lng[i] = Double.parseDouble(p[0]);
            lat[i] = Double.parseDouble(p[1]);
        }
        JsonArray legs = new JsonArray();
        double total = 0;
        for (int i = 1; i < points.length; i++) {
            double d = haversine(lat[i - 1], lng[i - 1], lat[i], lng[i]);
            total += d;
            JsonObject step = part(d);
            JsonArray steps = new JsonArray();
            steps.add(step);
            JsonObject leg = part(d);
            leg.add("steps", steps);
            legs.add(leg);
        }
        JsonObject route = part(total);
        route.addProperty("geometry", encode(lat, lng));
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject result = new JsonObject();
        result.addProperty("code", "Ok");
        result.add("routes", routes);
        return result;
    }

    static JsonObject part(double metres) {
        JsonObject o = new JsonObject();
        o.addProperty("distance", Math.round(metres * 10) / 10.0);
        o.addProperty("duration", Math.round(metres / SPEED * 10) / 10.0);
        return o;
    }

    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Google's encoded polyline, precision 1e5, lat before lng in each point. */
    static String encode(double[] lat, double[] lng) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (int i = 0; i < lat.length; i++) {
            long la = Math.round(lat[i] * 1e5), ln = Math.round(lng[i] * 1e5);
            encodeValue(la - prevLat, sb);
            encodeValue(ln - prevLng, sb);
            prevLat = la;
            prevLng = ln;
        }
        return sb.toString();
    }

    static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
