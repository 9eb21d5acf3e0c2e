// Part of the replacement server (stubs): stands in for Google's web services at maps.googleapis.com.
package com.brivavel.stubserver;

import com.brivavel.stubserver.StubServer.HttpError;
import com.brivavel.stubserver.StubServer.Req;
import com.brivavel.stubserver.StubServer.Resp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/**
 * In Google's JSON formats, the parts the app reads: Directions (the overview polyline along
 * the straight line, the first leg's great-circle distance and a duration at the seed's speed), and
 * Place Autocomplete and Place Details over the places of seed.json. Keys are accepted whatever they are.
 */
final class Google {
    private static final double EARTH_RADIUS_M = 6371000;

    private final JsonArray places;
    private final double speedMetresPerSecond;

    Google(JsonObject seed) {
        places = seed.getAsJsonArray("places");
        speedMetresPerSecond = seed.get("speed_kmh").getAsDouble() / 3.6;
    }

    Resp handle(Req req) {
        if (req.at("GET", "maps/api/directions/json")) {
            return directions(req.query.get("origin"), req.query.get("destination"));
        }
        if (req.at("GET", "maps/api/place/autocomplete/json")) {
            return autocomplete(req.query.get("input"));
        }
        if (req.at("GET", "maps/api/place/details/json")) {
            // Only the placeid parameter is read; Google's Place Details also takes place_id,
            // which here leaves the id null and gives INVALID_REQUEST.
            return details(req.query.get("placeid"));
        }
        throw new HttpError(404, "unknown Google call");
    }

    private Resp directions(String origin, String destination) {
        // Only "lat,lng" text is read as a place, so an address or place name, which Google's
        // Directions would geocode, gives NOT_FOUND here; any two valid points always get a route,
        // where Google answers ZERO_RESULTS when no road joins them.
        double[] a = point(origin);
        double[] b = point(destination);
        if (a == null || b == null) {
            return status(origin == null || destination == null ? "INVALID_REQUEST" : "NOT_FOUND", "routes");
        }
        long metres = Math.round(distanceMetres(a[0], a[1], b[0], b[1]));
        long seconds = seconds(metres);

        // the path: points along the straight line, enough to draw; the ends are the given points
        int n = (int) Math.min(20, 1 + metres / 500);
        double[][] path = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            path[i] = new double[]{a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n};
        }
        JsonObject leg = new JsonObject();
        // Google's distance and duration objects carry a numeric value in metres or seconds beside
        // the text; here only the text is set.
        leg.add("distance", text(distanceText(metres)));
        leg.add("duration", text(durationText(seconds)));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encodePolyline(path));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject o = new JsonObject();
        o.add("routes", routes);
        o.addProperty("status", "OK");
        return Resp.json(o);
    }

    private Resp autocomplete(String input) {
        if (input == null) {
            return status("INVALID_REQUEST", "predictions");
        }
        String needle = input.trim().toLowerCase(Locale.ROOT);
        JsonArray predictions = new JsonArray();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            String description = description(p);
            // Matching is a case-insensitive substring test on the description, in seed order and
            // with no ranking; Google's predictions also carry fields such as terms and
            // structured_formatting, of which only description and place_id are sent here.
            if (needle.isEmpty() || !description.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            JsonObject prediction = new JsonObject();
            prediction.addProperty("description", description);
            prediction.addProperty("place_id", str(p, "place_id"));
            predictions.add(prediction);
        }
        JsonObject o = new JsonObject();
        o.add("predictions", predictions);
        o.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return Resp.json(o);
    }

    private Resp details(String placeId) {
        if (placeId == null) {
            return status("INVALID_REQUEST", null);
        }
        JsonObject p = place(placeId);
        if (p == null) {
            return status("NOT_FOUND", null);
        }
        // the app reads the locality and the country
        JsonArray components = new JsonArray();
        components.add(component(str(p, "locality"), str(p, "locality"), "locality"));
        components.add(component(str(p, "country"), str(p, "country_code"), "country"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(p.get("lat").getAsDouble(), p.get("lng").getAsDouble()));
        JsonObject result = new JsonObject();
        result.addProperty("place_id", placeId);
        result.addProperty("name", str(p, "name"));
        result.addProperty("formatted_address", description(p));
        result.add("address_components", components);
        result.add("geometry", geometry);
        JsonObject o = new JsonObject();
        o.add("result", result);
        o.addProperty("status", "OK");
        return Resp.json(o);
    }

    /** A place of the seed by id, or null. */
    JsonObject place(String placeId) {
        for (JsonElement e : places) {
            if (str(e.getAsJsonObject(), "place_id").equals(placeId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** "Name, Locality, Country" (the name left out when it is the locality). */
    static String description(JsonObject p) {
        String name = str(p, "name");
        String locality = str(p, "locality");
        return (name.equals(locality) ? "" : name + ", ") + locality + ", " + str(p, "country");
    }

    /** "lat,lng" into {lat, lng}; null when it is not. */
    private static double[] point(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance (haversine). */
    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Seconds at the seed's speed for this many metres. */
    long seconds(double metres) {
        return Math.round(metres / speedMetresPerSecond);
    }

    /** Google's encoded polyline: each delta of lat/lng * 1e5, zig-zag, in 5-bit chunks + 63. */
    static String encodePolyline(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** Google's wording: "850 m", "6.2 km", "123 km". */
    static String distanceText(long metres) {
        if (metres < 1000) {
            return metres + " m";
        }
        double km = metres / 1000.0;
        return km >= 100 ? Math.round(km) + " km" : String.format(Locale.US, "%.1f km", km);
    }

    /** Google's wording: "1 min", "14 mins", "1 hour 5 mins", "2 days 3 hours". */
    static String durationText(long seconds) {
        long mins = Math.max(1, Math.round(seconds / 60.0));
        long days = mins / 1440;
        long hours = mins % 1440 / 60;
        mins = mins % 60;
        if (days > 0) {
            return plural(days, "day") + (hours > 0 ? " " + plural(hours, "hour") : "");
        }
        if (hours > 0) {
            return plural(hours, "hour") + (mins > 0 ? " " + plural(mins, "min") : "");
        }
        return plural(mins, "min");
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    private static JsonObject text(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return o;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        JsonArray t = new JsonArray();
        t.add(new JsonPrimitive(type));
        o.add("types", t);
        return o;
    }

    private static Resp status(String status, String emptyList) {
        JsonObject o = new JsonObject();
        if (emptyList != null) {
            o.add(emptyList, new JsonArray());
        }
        o.addProperty("status", status);
        return Resp.json(o);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
