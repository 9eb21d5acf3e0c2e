package com.brivavel.stubserver;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The wiring of the replacement server as the app reaches it: its own host names (hosts file and
 * tunnel), TLS trusted through the JVM's trust store, answers computed from the request.
 */
public class StubServerTest {

    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /** {status, body} of one request; the token goes in both headers, as DriverAPI sends it. */
    private static String[] call(String method, String url, String body, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", token);
            c.setRequestProperty("Client-Token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    public void signupPinFromTheMailOpensASession() throws IOException {
        String api = "https://driverapi.shiftdriver.test";
        String email = "wiring-" + System.nanoTime() + "@example.com";
        assertEquals("200", call("POST", api + "/auth/signup",
                "{\"email\":\"" + email + "\",\"name\":\"Wi Ring\",\"driver\":{\"city\":\"Porto\"}}", null)[0]);
        assertEquals("400", call("POST", api + "/auth/confirmpin", "{\"email\":\"" + email + "\",\"pin\":\"x\"}", null)[0]);

        String[] confirmed = call("POST", api + "/auth/confirmpin",
                "{\"email\":\"" + email + "\",\"pin\":\"" + StubServer.lastPin(email) + "\"}", null);
        JsonObject auth = new JsonParser().parse(confirmed[1]).getAsJsonObject();
        assertEquals("confirmed", auth.get("state").getAsString());
        String token = auth.get("token").getAsString();

        assertEquals("[]", call("GET", api + "/vehicles", null, token)[1]);
        assertEquals("401", call("GET", api + "/vehicles", null, token + "x")[0]);
        assertEquals("401", call("GET", api + "/vehicles", null, null)[0]);
    }

    @Test
    public void directionsPolylineRunsFromOriginToDestination() throws IOException {
        String[] answer = call("GET", "https://maps.googleapis.com/maps/api/directions/json"
                + "?origin=46.138714,1.207558&destination=46.1122063,1.2328149&key=k&sensor=true", null, null);
        JsonObject route = new JsonParser().parse(answer[1]).getAsJsonObject().getAsJsonArray("routes").get(0).getAsJsonObject();

        List<LatLng> path = PolyUtil.decode(route.getAsJsonObject("overview_polyline").get("points").getAsString());
        assertEquals(46.138714, path.get(0).latitude, 1e-5);
        assertEquals(1.207558, path.get(0).longitude, 1e-5);
        assertEquals(46.1122063, path.get(path.size() - 1).latitude, 1e-5);
        assertEquals(1.2328149, path.get(path.size() - 1).longitude, 1e-5);
        // 3.5 km great circle, at the seed's 40 km/h
        assertEquals("3.5 km", route.getAsJsonArray("legs").get(0).getAsJsonObject().getAsJsonObject("distance").get("text").getAsString());
        assertEquals("5 mins", route.getAsJsonArray("legs").get(0).getAsJsonObject().getAsJsonObject("duration").get("text").getAsString());
    }
}
