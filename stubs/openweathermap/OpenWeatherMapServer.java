/*
 * Stand-in for OpenWeatherMap's server, which can't be reached here. It answers the one request the
 * app makes, GET /data/2.5/weather?mode=json&lat=..&lon=..&units=imperial|metric&lang=..&APPID=..,
 * with the current conditions of the place in observations.csv nearest to the coordinates,
 * converted to the unit system asked for as OpenWeatherMap does (imperial: degrees F and mph;
 * metric: degrees C and m/s; pressure in hPa and rain and snow in mm either way).
 * weatherlib asks OpenWeatherMap's own host, so the app's JVM reaches this server as its HTTP proxy
 * (http.proxyHost, http.proxyPort). Start: java -cp target/classes openweathermap.OpenWeatherMapServer [port]
 */
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherMapServer {

    public static HttpServer start(int port) throws IOException {
        List<String[]> places = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                OpenWeatherMapServer.class.getResourceAsStream("observations.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#")) {
                    places.add(line.split(","));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            try {
                // Only lat, lon and units are read, and APPID, lang and mode are ignored, whereas
                // OpenWeatherMap rejects a missing or invalid key with 401, translates the
                // description according to lang and can answer in XML.
                Map<String, String> query = query(exchange);
                // A missing lat or lon gives 400 here, whereas OpenWeatherMap can also find a
                // place by q, id or zip.
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                reply(exchange, 200, current(nearest(places, lat, lon), query.get("units")));
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"lat and lon are required numbers\"}");
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The place at the shortest great-circle distance (haversine) from the given point. */
    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double pLat = Math.toRadians(Double.parseDouble(place[2]));
            double dLat = pLat - Math.toRadians(lat);
            double dLon = Math.toRadians(Double.parseDouble(place[3]) - lon);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(pLat) * Math.pow(Math.sin(dLon / 2), 2);
            if (h < bestDistance) {
                bestDistance = h;
                best = place;
            }
        }
        return best;
    }

    private static String current(String[] p, String units) {
        double temp = Double.parseDouble(p[8]);
        double wind = Double.parseDouble(p[11]);
        if ("imperial".equals(units)) {
            temp = temp * 9 / 5 + 32;
            wind = wind * 3600 / 1609.344;
        } else if (!"metric".equals(units)) {
            temp = temp + 273.15;
        }
        // temp_min and temp_max always equal the current temperature here, while OpenWeatherMap
        // reports them separately and they can differ from temp.
        StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"sys\":{\"country\":\"%s\"},"
                        + "\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"humidity\":%s,\"pressure\":%s},"
                        + "\"wind\":{\"speed\":%.2f,\"deg\":%s},\"clouds\":{\"all\":%s},\"name\":\"%s\",\"cod\":200",
                p[3], p[2], p[1], p[4], p[5], p[6], p[7], temp, temp, temp, p[9], p[10], wind, p[12], p[13], p[0]));
        if (Double.parseDouble(p[14]) > 0) {
            json.append(",\"rain\":{\"1h\":").append(p[14]).append('}');
        }
        if (Double.parseDouble(p[15]) > 0) {
            json.append(",\"snow\":{\"3h\":").append(p[15]).append('}');
        }
        return json.append('}').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("OpenWeatherMap stand-in listening on 127.0.0.1:" + port);
    }
}
