// Part of the replacement server (stubs): stands in for the app's driver API.
package com.brivavel.stubserver;

import com.brivavel.stubserver.StubServer.HttpError;
import com.brivavel.stubserver.StubServer.Req;
import com.brivavel.stubserver.StubServer.Resp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The driver API (driverapi.shiftdriver.test) the app calls through DriverAPI: sign-up
 * and sign-in by e-mail (a PIN and a confirmation link, sent as mail to the log) or Facebook,
 * session tokens in Authorization / Client-Token, app data, rides and their actions, crumbs,
 * vehicles, the driver's profile, fleets, affiliations, totals and transactions. Its seed (fleets,
 * fleet vehicles, app data) is seed.json; all else is made by the calls.
 *
 * The dispatch side is a server that commands drivers, so it is kept plain (admin, under /_admin/):
 * it offers a ride to a driver on the driver's PubNub channel, cancels it as the passenger, and
 * answers a driver's request to join a fleet.
 */
final class DriverApi {
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final String[] VEHICLE_FIELDS = {"make", "model", "type", "size_type", "energy_type", "color",
            "vin", "license_plate", "year", "capacity"};

    /** A driver's sign-in record; the profile itself is in drivers. */
    private static final class Account {
        final long driverId;
        final String email;
        boolean confirmed;
        String pin;
        String confirmToken;

        Account(long driverId, String email) {
            this.driverId = driverId;
            this.email = email;
        }
    }

    private static final class Session {
        final String token;
        final long driverId;
        long expires;

        Session(String token, long driverId, long expires) {
            this.token = token;
            this.driverId = driverId;
            this.expires = expires;
        }
    }

    private final JsonObject seed;
    private final PubNubHub pubnub;
    private final Google google;
    private final Graph graph;
    private final AtomicLong ids = new AtomicLong(100000);
    private final SecureRandom random = new SecureRandom();

    private final Map<Long, JsonObject> drivers = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, JsonObject> fleets = new LinkedHashMap<>();
    private final Map<Long, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<Long, JsonObject> rides = new LinkedHashMap<>();
    private final Map<Long, Long> rideOfferedTo = new HashMap<>();
    private final Map<Long, Long> ridePobAt = new HashMap<>();
    private final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    private final Map<Long, JsonObject> affiliations = new LinkedHashMap<>();
    private final List<JsonObject> transactions = new ArrayList<>();
    private final List<JsonObject> crumbs = new ArrayList<>();
    private final List<JsonObject> mails = new ArrayList<>();
    private final Map<String, Object[]> photos = new HashMap<>();
    /** The JSON the next GET appdata/all answers in place of the seed's app data, once (null: the seed's). */
    private String appDataNext;

    DriverApi(JsonObject seed, PubNubHub pubnub, Google google, Graph graph) {
        this.seed = seed;
        this.pubnub = pubnub;
        this.google = google;
        this.graph = graph;
        for (JsonElement e : seed.getAsJsonArray("fleets")) {
            JsonObject f = copy(e.getAsJsonObject());
            // a plain logo: one solid colour per fleet
            String key = "fleet-" + f.get("id").getAsLong();
            photos.put(key, new Object[]{"image/png", solidPng(f.get("name").getAsString().hashCode())});
            f.addProperty("logo_url", StubServer.baseUrl() + "/photos/" + key);
            f.addProperty("logo_url_small", StubServer.baseUrl() + "/photos/" + key);
            fleets.put(f.get("id").getAsLong(), f);
        }
        for (JsonElement e : seed.getAsJsonArray("vehicles")) {
            JsonObject v = copy(e.getAsJsonObject());
            v.addProperty("id", ids.incrementAndGet());
            v.addProperty("driver_id", 0);
            vehicles.put(v.get("id").getAsLong(), v);
        }
    }

    synchronized Resp handle(Req r) {
        if (r.at("POST", "auth/signin")) {
            return signin(r);
        }
        if (r.at("POST", "auth/signup")) {
            return signup(r.json());
        }
        if (r.at("POST", "auth/confirmpin")) {
            JsonObject b = r.json();
            Account a = account(str(b, "email"));
            if (a == null) {
                throw new HttpError(404, "no account for " + str(b, "email"));
            }
            if (a.pin == null || !a.pin.equals(str(b, "pin"))) {
                throw new HttpError(400, "wrong PIN");
            }
            return Resp.json(confirmed(a));
        }
        if (r.at("POST", "auth/confirmemail")) {
            String token = str(r.json(), "confirm_token");
            for (Account a : accounts.values()) {
                if (a.confirmToken != null && a.confirmToken.equals(token)) {
                    return Resp.json(confirmed(a));
                }
            }
            throw new HttpError(400, "unknown or used confirmation token");
        }
        if (r.at("GET", "appdata/all")) {
            if (appDataNext != null) {
                String next = appDataNext;
                appDataNext = null;
                return Resp.json(new JsonParser().parse(next));
            }
            return Resp.json(seed.get("appdata"));
        }
        if (r.at("GET", "photos/*")) {
            Object[] photo = photos.get(r.args.get(0));
            if (photo == null) {
                throw new HttpError(404, "no such photo");
            }
            return new Resp(200, (String) photo[0], (byte[]) photo[1]);
        }

        long me = authenticate(r);
        if (r.at("DELETE", "auth/signout")) {
            sessions.remove(token(r));
            return Resp.json(new JsonObject());
        }
        if (r.at("POST", "notifications/confirm/*")) {
            JsonObject n = notifications.get(r.args.get(0));
            if (n == null || n.get("driver").getAsLong() != me) {
                throw new HttpError(404, "no such notification");
            }
            n.addProperty("confirmed", true);
            return Resp.json(n);
        }
        if (r.at("GET", "rides")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject ride : rides.values()) {
                if (assignedTo(ride, me)) {
                    mine.add(ride);
                }
            }
            mine.sort((x, y) -> pickupTime(x).compareTo(pickupTime(y)));
            return Resp.json(array(mine));
        }
        if (r.at("GET", "rides/*")) {
            JsonObject ride = rides.get(r.argLong(0));
            if (ride == null || !Long.valueOf(me).equals(rideOfferedTo.get(r.argLong(0)))) {
                throw new HttpError(404, "no such ride");
            }
            return Resp.json(ride);
        }
        if (r.at("PUT", "rides/*/*")) {
            return Resp.json(rideAction(me, r.argLong(0), r.args.get(1)));
        }
        if (r.at("POST", "crumbs/new")) {
            return Resp.json(crumb(me, snake(r.json())));
        }
        if (r.at("GET", "vehicles")) {
            return vehicleList(me, "own");
        }
        if (r.at("GET", "vehicles/in/use")) {
            return vehicleList(me, "in use");
        }
        if (r.at("GET", "vehicles/affiliated")) {
            return vehicleList(me, "affiliated");
        }
        if (r.at("POST", "vehicles")) {
            JsonObject v = new JsonObject();
            v.addProperty("id", ids.incrementAndGet());
            v.addProperty("fleet_id", me);
            v.addProperty("driver_id", 0);
            setVehicleFields(v, snake(r.json()));
            vehicles.put(v.get("id").getAsLong(), v);
            return Resp.json(vehicleJson(v));
        }
        if (r.at("PUT", "vehicles/*")) {
            JsonObject v = ownVehicle(me, r.argLong(0));
            setVehicleFields(v, snake(r.json()));
            return Resp.json(vehicleJson(v));
        }
        if (r.at("DELETE", "vehicles/*")) {
            ownVehicle(me, r.argLong(0));
            vehicles.remove(r.argLong(0));
            return Resp.json(new JsonObject());
        }
        if (r.at("PATCH", "vehicles/*")) {
            return Resp.json(vehicleJson(assignDriver(me, r.argLong(0), r)));
        }
        if (r.at("POST", "vehicles/*/photo")) {
            JsonObject v = ownVehicle(me, r.argLong(0));
            String url = storePhoto(r, "vehicle-" + v.get("id").getAsLong());
            for (String size : new String[]{"small", "medium", "big"}) {
                v.addProperty("photo_url_" + size, url);
            }
            return Resp.json(vehicleJson(v));
        }
        if (r.at("GET", "fleets/*")) {
            long id = r.argLong(0);
            if (fleets.containsKey(id)) {
                return Resp.json(fleetJson(id));
            }
            if (drivers.containsKey(id)) {
                if (id != me) {
                    throw new HttpError(403, "another driver's profile");
                }
                return Resp.json(driverJson(id));
            }
            throw new HttpError(404, "no such fleet");
        }
        if (r.at("PUT", "fleets")) {
            return Resp.json(updateDriver(me, snake(r.json())));
        }
        if (r.at("POST", "driver/photo")) {
            String url = storePhoto(r, "driver-" + me);
            drivers.get(me).addProperty("logo_url", url);
            drivers.get(me).addProperty("logo_url_small", url);
            return Resp.text(url);
        }
        if (r.at("POST", "affiliations")) {
            return Resp.json(requestAffiliation(me, snake(r.json())));
        }
        if (r.at("GET", "affiliations/all")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject a : affiliations.values()) {
                if (a.get("selling_fleet").getAsLong() == me) {
                    mine.add(a);
                }
            }
            return Resp.json(array(mine));
        }
        if (r.at("GET", "affiliations/fleets")) {
            return fleetList(me, 1);
        }
        if (r.at("GET", "affiliations/pending/fleets")) {
            return fleetList(me, 0);
        }
        if (r.at("GET", "affiliations/available")) {
            return fleetList(me, -1);
        }
        if (r.at("GET", "entity_totals/*")) {
            JsonArray totals = new JsonArray();
            for (String s : r.args.get(0).split(",")) {
                long fleetId = parseLong(s.trim());
                double total = 0;
                for (JsonObject t : transactions(me, fleetId)) {
                    total += t.get("total").getAsDouble();
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", fleetId);
                o.addProperty("total", round2(total));
                o.addProperty("currency", fleets.containsKey(fleetId) ? terms(fleetId).get("currency").getAsString() : "");
                totals.add(o);
            }
            return Resp.json(totals);
        }
        if (r.at("GET", "transactions")) {
            String seller = r.query.get("selling_entity");
            if (seller == null) {
                throw new HttpError(400, "selling_entity is needed");
            }
            return Resp.json(array(transactions(me, parseLong(seller))));
        }
        throw new HttpError(404, "no such endpoint: " + r.method + " /" + String.join("/", r.path));
    }

    // ---- sign-in ----

    private Resp signin(Req r) {
        JsonObject b = r.json();
        if (b.entrySet().isEmpty()) {
            // refresh: the stored token alone
            authenticate(r);
            Session s = sessions.get(token(r));
            s.expires = System.currentTimeMillis() + 30 * DAY_MS;
            return Resp.json(authNew(accounts.get(email(s.driverId)), s));
        }
        String email = str(b, "email");
        if (b.has("origin_oauth_token")) {
            checkFacebook(b, email);
            Account a = account(email);
            if (a == null) {
                throw new HttpError(404, "no account for " + email);
            }
            a.confirmed = true;
            return Resp.json(authNew(a, newSession(a)));
        }
        Account a = account(email);
        if (a == null) {
            throw new HttpError(404, "no account for " + email);
        }
        // sign-in by e-mail proves nothing yet: a PIN goes out, confirmpin opens the session
        mail(a);
        return Resp.json(authNew(a, null));
    }

    private Resp signup(JsonObject b) {
        String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new HttpError(400, "a valid email is needed");
        }
        boolean facebook = b.has("origin_oauth_token");
        if (facebook) {
            checkFacebook(b, email);
        }
        Account a = account(email);
        if (a != null) {
            if (!facebook) {
                mail(a);
            }
            throw new HttpError(409, "an account for " + email + " already exists");
        }
        JsonObject d = b.has("driver") && b.get("driver").isJsonObject() ? snake(b.getAsJsonObject("driver")) : new JsonObject();
        long id = ids.incrementAndGet();
        JsonObject driver = new JsonObject();
        driver.addProperty("id", id);
        driver.addProperty("name", str(b, "name").trim().isEmpty() ? str(d, "name") : str(b, "name").trim());
        driver.addProperty("email", email);
        for (String k : new String[]{"mobile_phone_number", "address", "city", "country", "logo_url", "logo_url_small"}) {
            if (!str(d, k).isEmpty()) {
                driver.addProperty(k, str(d, k));
            }
        }
        driver.addProperty("size", 1);
        driver.addProperty("act_like_a_driver", true);
        drivers.put(id, driver);
        a = new Account(id, email);
        accounts.put(email, a);
        if (facebook) {
            a.confirmed = true;
            return Resp.json(authNew(a, newSession(a)));
        }
        mail(a);
        return Resp.json(authNew(a, null));
    }

    /** The Facebook token must be one Graph knows, for this e-mail. */
    private void checkFacebook(JsonObject b, String email) {
        if (!str(b, "origin_name").equals("facebook")) {
            throw new HttpError(400, "unknown origin " + str(b, "origin_name"));
        }
        JsonObject fb = graph.account(str(b, "origin_oauth_token"));
        if (fb == null || !fb.get("email").getAsString().equalsIgnoreCase(email)) {
            throw new HttpError(401, "invalid oauth token for " + email);
        }
    }

    private JsonObject confirmed(Account a) {
        a.confirmed = true;
        a.pin = null;
        a.confirmToken = null;
        return authNew(a, newSession(a));
    }

    /** The mail with a fresh PIN and confirmation link, written to the log. */
    private void mail(Account a) {
        a.pin = String.format("%06d", random.nextInt(1000000));
        a.confirmToken = newToken();
        JsonObject m = new JsonObject();
        m.addProperty("email", a.email);
        m.addProperty("pin", a.pin);
        m.addProperty("confirm_token", a.confirmToken);
        m.addProperty("confirm_link", "https://driver.shift.test/confirm?token=" + a.confirmToken);
        mails.add(m);
        StubServer.LOG.info("MAIL to " + a.email + ": your PIN is " + a.pin + "; or confirm your e-mail at "
                + m.get("confirm_link").getAsString());
    }

    private Session newSession(Account a) {
        Session s = new Session(newToken(), a.driverId, System.currentTimeMillis() + 30 * DAY_MS);
        sessions.put(s.token, s);
        return s;
    }

    /** AuthNew: "confirmed" with token and expiry when a session is given, else "pending". */
    private JsonObject authNew(Account a, Session s) {
        JsonObject o = new JsonObject();
        if (s != null) {
            o.addProperty("token", s.token);
            o.addProperty("expires", date(s.expires));
        }
        o.addProperty("state", s != null ? "confirmed" : "pending");
        o.addProperty("email", a.email);
        o.addProperty("name", drivers.get(a.driverId).get("name").getAsString());
        o.addProperty("entity_id", a.driverId);
        o.add("entity", driverJson(a.driverId));
        return o;
    }

    private long authenticate(Req r) {
        String auth = r.header("Authorization");
        String client = r.header("Client-Token");
        if (auth != null && client != null && !auth.equals(client)) {
            throw new HttpError(401, "Authorization and Client-Token differ");
        }
        Session s = sessions.get(token(r));
        if (s == null || s.expires < System.currentTimeMillis()) {
            throw new HttpError(401, "missing, unknown or expired token");
        }
        return s.driverId;
    }

    private static String token(Req r) {
        return r.header("Authorization") != null ? r.header("Authorization") : r.header("Client-Token");
    }

    private Account account(String email) {
        return accounts.get(email == null ? "" : email.trim().toLowerCase(Locale.ROOT));
    }

    private String email(long driverId) {
        return drivers.get(driverId).get("email").getAsString();
    }

    // ---- rides ----

    /** Moves the ride on as RideStateMachineManager expects; refuses what its state does not allow. */
    private JsonObject rideAction(long me, long id, String action) {
        JsonObject ride = rides.get(id);
        if (ride == null || !assignedTo(ride, me)) {
            throw new HttpError(404, "no such ride");
        }
        String status = ride.get("status").getAsString();
        String at = status.equals("ongoing") ? "ongoing/" + ride.get("status_ongoing_stage").getAsString() : status;
        long now = System.currentTimeMillis();
        switch (action) {
            case "accept":
                need(at, action, "dispatched");
                setStatus(ride, "confirmed", "");
                break;
            case "reject":
                need(at, action, "dispatched");
                setStatus(ride, "pending", "");
                ride.add("carried_out_by", new JsonArray());
                break;
            case "undispatch":
                need(at, action, "dispatched", "confirmed");
                setStatus(ride, "pending", "");
                ride.add("carried_out_by", new JsonArray());
                break;
            case "cancel":
                need(at, action, "dispatched", "confirmed", "ongoing/start", "ongoing/pickup", "ongoing/pob");
                setStatus(ride, "cancelled", "");
                break;
            case "noshow_passenger":
                need(at, action, "ongoing/start", "ongoing/pickup");
                setStatus(ride, "cancelled", "noshow_passenger");
                break;
            case "start":
                need(at, action, "confirmed");
                setStatus(ride, "ongoing", "start");
                break;
            case "pickup":
                need(at, action, "ongoing/start");
                setStatus(ride, "ongoing", "pickup");
                break;
            case "pob":
                need(at, action, "ongoing/pickup");
                setStatus(ride, "ongoing", "pob");
                ride.getAsJsonObject("pob").addProperty("time", date(now));
                ridePobAt.put(id, now);
                break;
            case "complete":
                need(at, action, "ongoing/pob");
                complete(ride, me, now);
                break;
            default:
                throw new HttpError(404, "unknown ride action " + action);
        }
        return ride;
    }

    private static void need(String at, String action, String... allowed) {
        for (String a : allowed) {
            if (a.equals(at)) {
                return;
            }
        }
        throw new HttpError(409, "cannot " + action + " a ride that is " + at);
    }

    private static void setStatus(JsonObject ride, String status, String stage) {
        ride.addProperty("status", status);
        ride.addProperty("status_ongoing_stage", stage);
        ride.addProperty("modified", date(System.currentTimeMillis()));
    }

    /** Done: the distance driven since pob from the driver's crumbs (else the estimate), the fare, a transaction. */
    private void complete(JsonObject ride, long me, long now) {
        long id = ride.get("id").getAsLong();
        long pobAt = ridePobAt.getOrDefault(id, now);
        double metres = 0;
        JsonObject last = null;
        for (JsonObject c : crumbs) {
            if (c.get("driver_id").getAsLong() == me && c.get("at").getAsLong() >= pobAt) {
                if (last != null) {
                    metres += Google.distanceMetres(last.get("lat").getAsDouble(), last.get("lng").getAsDouble(),
                            c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
                }
                last = c;
            }
        }
        if (metres == 0) {
            metres = ride.get("estimated_distance").getAsDouble();
        }
        long seconds = (now - pobAt) / 1000;
        setStatus(ride, "done", "");
        ride.getAsJsonObject("dropoff").addProperty("time", date(now));
        ride.addProperty("distance", Math.round(metres));
        ride.addProperty("duration", seconds);
        price(ride, metres, seconds);

        JsonObject pickup = ride.getAsJsonObject("pickup");
        JsonObject location = new JsonObject();
        location.add("location", pickup.get("location"));
        location.add("lat", pickup.get("lat"));
        location.add("lng", pickup.get("lng"));
        JsonObject t = new JsonObject();
        t.addProperty("id", ids.incrementAndGet());
        t.addProperty("created", date(now));
        t.addProperty("modified", date(now));
        t.add("booking", ride.get("booking"));
        t.addProperty("ride", id);
        t.addProperty("selling_entity_kind", 1);
        t.add("selling_entity", ride.get("fleet"));
        t.addProperty("seller_is_driver", false);
        t.addProperty("buying_entity_kind", 2);
        t.addProperty("buying_entity", me);
        t.add("currency", ride.get("currency"));
        t.add("total", ride.get("driver_total"));
        t.addProperty("invoice_id", t.get("id").getAsLong());
        t.addProperty("invoice_url", "");
        t.addProperty("charge_method", "cc");
        t.addProperty("charge_status", "paid");
        t.addProperty("charge_paid", true);
        t.addProperty("charge_error", "");
        t.add("pickup_location", location);
        transactions.add(t);
    }

    /** Fare and totals from the fleet's terms: max(minimum, start + per km + per hour). */
    private void price(JsonObject ride, double metres, long seconds) {
        JsonObject terms = terms(ride.get("fleet").getAsLong());
        JsonObject fare = terms.getAsJsonObject("fare");
        double total = Math.max(fare.get("minimum_price").getAsDouble(), fare.get("starting_price").getAsDouble()
                + fare.get("per_km_price").getAsDouble() * metres / 1000
                + fare.get("per_hour_price").getAsDouble() * seconds / 3600.0);
        ride.addProperty("total", round2(total));
        ride.addProperty("driver_total", round2(total * terms.get("driver_share").getAsDouble()));
    }

    private boolean assignedTo(JsonObject ride, long driverId) {
        for (JsonElement e : ride.getAsJsonArray("carried_out_by")) {
            if (e.getAsLong() == driverId) {
                return true;
            }
        }
        return false;
    }

    private static String pickupTime(JsonObject ride) {
        return ride.getAsJsonObject("pickup").get("time").getAsString();
    }

    // ---- dispatch side ----

    /** Creates a ride from place to place, of the fleet the driver joined (else the first), and offers it to the driver. */
    private JsonObject offerRide(long driverId, String kind, String from, String to, long inMinutes) {
        JsonObject a = google.place(from);
        JsonObject b = google.place(to);
        if (a == null || b == null) {
            throw new HttpError(404, "from and to must be place ids of seed.json");
        }
        if (!kind.equals("ondemand") && !kind.equals("scheduled")) {
            throw new HttpError(400, "kind is ondemand or scheduled");
        }
        if (!drivers.containsKey(driverId)) {
            throw new HttpError(404, "no such driver " + driverId);
        }
        long fleetId = fleets.keySet().iterator().next();
        for (JsonObject af : affiliations.values()) {
            if (af.get("selling_fleet").getAsLong() == driverId && invitationStatus(af) == 1) {
                fleetId = af.get("buying_fleet").getAsLong();
            }
        }
        long now = System.currentTimeMillis();
        long pickupAt = now + inMinutes * 60000;
        double metres = Google.distanceMetres(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(),
                b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
        long seconds = google.seconds(metres);

        JsonObject source = new JsonObject();
        source.addProperty("api", "dispatch");
        source.add("dispatcher", new JsonObject());
        source.addProperty("detail", "");
        JsonObject takenBy = new JsonObject();
        takenBy.addProperty("full_name", "Sam Rider");
        takenBy.addProperty("phone_number", "+351 910 000 000");
        takenBy.addProperty("email", "");
        JsonObject pob = new JsonObject();
        pob.addProperty("time", "0001-01-01T00:00:00Z");
        pob.addProperty("delay", 0);
        JsonArray carriedOutBy = new JsonArray();
        carriedOutBy.add(new JsonPrimitive(driverId));
        JsonObject fare = copy(terms(fleetId).getAsJsonObject("fare"));
        fare.add("energy_type_markups", null);
        fare.add("vehicle_type_markups", new JsonArray());
        JsonObject cancellation = new JsonObject();
        cancellation.addProperty("type", "");
        cancellation.addProperty("value", 0);
        fare.add("Cancellation", cancellation);

        JsonObject ride = new JsonObject();
        long id = ids.incrementAndGet();
        ride.addProperty("id", id);
        ride.addProperty("fleet", fleetId);
        ride.addProperty("handling_fleet", 0);
        ride.addProperty("created", date(now));
        ride.addProperty("modified", date(now));
        ride.addProperty("booking", ids.incrementAndGet());
        ride.add("source", source);
        ride.addProperty("dispatch_type", kind);
        ride.addProperty("product_type", kind);
        ride.addProperty("search_id", 0);
        ride.addProperty("energy_type", 0);
        ride.addProperty("vehicle_type", 1);
        ride.addProperty("flight_number", "");
        ride.addProperty("hiring", false);
        ride.addProperty("status", "dispatched");
        ride.addProperty("status_ongoing_stage", "");
        ride.add("carried_out_by", carriedOutBy);
        ride.add("taken_by", takenBy);
        ride.add("pickup", stop(a, pickupAt));
        ride.add("pob", pob);
        ride.add("dropoff", stop(b, pickupAt + seconds * 1000));
        ride.addProperty("distance", 0);
        ride.addProperty("estimated_distance", Math.round(metres));
        ride.addProperty("duration", seconds);
        ride.addProperty("estimated_duration", Math.round(seconds / 60.0));
        ride.add("fare", fare);
        ride.add("driver_fare", copy(fare));
        ride.add("currency", terms(fleetId).get("currency"));
        price(ride, metres, seconds);
        rides.put(id, ride);
        rideOfferedTo.put(id, driverId);
        notifyRide(ride, "New ride: " + Google.description(a));
        return ride;
    }

    private JsonObject passengerCancel(long rideId) {
        JsonObject ride = rides.get(rideId);
        if (ride == null) {
            throw new HttpError(404, "no such ride");
        }
        String status = ride.get("status").getAsString();
        if (status.equals("done") || status.equals("cancelled")) {
            throw new HttpError(409, "the ride is " + status);
        }
        setStatus(ride, "cancelled", "");
        notifyRide(ride, "Ride cancelled by the passenger");
        return ride;
    }

    /** The ride message on the driver's channel (payload kind 4); its token is what the app confirms. */
    private void notifyRide(JsonObject ride, String alert) {
        long driverId = rideOfferedTo.get(ride.get("id").getAsLong());
        JsonObject payload = new JsonObject();
        payload.addProperty("kind", 4);
        payload.addProperty("ride_id", ride.get("id").getAsLong());
        payload.addProperty("booking_id", ride.get("booking").getAsLong());
        payload.add("ride_status", ride.get("status"));
        payload.add("ride_status_ongoing_stage", ride.get("status_ongoing_stage"));
        payload.add("ride_kind", ride.get("dispatch_type"));
        publish(driverId, alert, payload, ride.get("id").getAsLong());
    }

    /** The fleet answers a join request (1 accepted, 2 rejected), announced on the driver's channel (kind 1). */
    private JsonObject answerAffiliation(long driverId, long fleetId, long status) {
        if (status != 1 && status != 2) {
            throw new HttpError(400, "status is 1 (accepted) or 2 (rejected)");
        }
        JsonObject found = null;
        for (JsonObject a : affiliations.values()) {
            if (a.get("selling_fleet").getAsLong() == driverId && a.get("buying_fleet").getAsLong() == fleetId
                    && invitationStatus(a) == 0) {
                found = a;
            }
        }
        if (found == null) {
            throw new HttpError(404, "no pending request of driver " + driverId + " to fleet " + fleetId);
        }
        found.getAsJsonObject("invitation").addProperty("status", status);
        found.addProperty("modified", date(System.currentTimeMillis()));
        JsonObject payload = new JsonObject();
        payload.addProperty("kind", 1);
        payload.addProperty("type", 0);
        payload.add("affiliation_id", found.get("id"));
        payload.addProperty("selling_fleet", driverId);
        payload.addProperty("buying_fleet", fleetId);
        payload.addProperty("invitation_status", status);
        publish(driverId, fleets.get(fleetId).get("name").getAsString() + (status == 1 ? " accepted" : " rejected")
                + " your request", payload, null);
        return found;
    }

    private void publish(long driverId, String alert, JsonObject payload, Long rideId) {
        String token = newToken();
        JsonObject n = new JsonObject();
        n.addProperty("token", token);
        n.addProperty("driver", driverId);
        n.add("ride", rideId == null ? null : new JsonPrimitive(rideId));
        n.add("kind", payload.get("kind"));
        n.addProperty("alert", alert);
        n.addProperty("confirmed", false);
        notifications.put(token, n);
        payload.addProperty("id", notifications.size());
        JsonObject message = new JsonObject();
        message.addProperty("token", token);
        message.addProperty("alert", alert);
        message.add("payload", payload);
        pubnub.publish(String.valueOf(driverId), "dispatch", message);
    }

    private JsonObject stop(JsonObject place, long at) {
        JsonObject s = new JsonObject();
        s.add("lat", place.get("lat"));
        s.add("lng", place.get("lng"));
        s.addProperty("time", date(at));
        s.addProperty("location", Google.description(place));
        s.addProperty("delay", 0);
        s.add("timezone_id", place.get("timezone_id"));
        return s;
    }

    // ---- crumbs, vehicles, profile, fleets ----

    private JsonObject crumb(long me, JsonObject b) {
        Long driverId = optLong(b, "driver_id");
        if (driverId != null && driverId != me) {
            throw new HttpError(403, "a crumb for another driver");
        }
        if (!b.has("lat") || !b.has("lng")) {
            throw new HttpError(400, "lat and lng are needed");
        }
        long now = System.currentTimeMillis();
        JsonObject c = new JsonObject();
        c.addProperty("id", ids.incrementAndGet());
        c.addProperty("created", date(now));
        c.addProperty("driver_id", me);
        c.add("vehicle_id", b.has("vehicle_id") ? b.get("vehicle_id") : new JsonPrimitive(0));
        c.addProperty("driver_available", b.has("driver_available") && b.get("driver_available").getAsBoolean());
        c.addProperty("busy", b.has("busy") && b.get("busy").getAsBoolean());
        c.addProperty("lat", b.get("lat").getAsDouble());
        c.addProperty("lng", b.get("lng").getAsDouble());
        crumbs.add(c);
        JsonObject recorded = copy(c);
        c.addProperty("at", now);
        return recorded;
    }

    private Resp vehicleList(long me, String which) {
        List<Long> joined = fleetIds(me, 1);
        JsonArray list = new JsonArray();
        for (JsonObject v : vehicles.values()) {
            boolean in = which.equals("own") ? v.get("fleet_id").getAsLong() == me
                    : which.equals("in use") ? v.get("driver_id").getAsLong() == me
                    : joined.contains(v.get("fleet_id").getAsLong());
            if (in) {
                list.add(vehicleJson(v));
            }
        }
        return Resp.json(list);
    }

    private JsonObject ownVehicle(long me, long id) {
        JsonObject v = vehicles.get(id);
        if (v == null) {
            throw new HttpError(404, "no such vehicle");
        }
        if (v.get("fleet_id").getAsLong() != me) {
            throw new HttpError(403, "not your vehicle");
        }
        return v;
    }

    /** The form's fields, checked against the app data the form is made from. */
    private void setVehicleFields(JsonObject v, JsonObject b) {
        JsonObject appdata = seed.getAsJsonObject("appdata");
        JsonObject codes = appdata.getAsJsonObject("server_entity_codes").getAsJsonObject("vehicle");
        JsonArray models = appdata.getAsJsonObject("vehicle_manufacturers").getAsJsonArray(str(b, "make"));
        if (models == null || !models.contains(new JsonPrimitive(str(b, "model")))) {
            throw new HttpError(400, "unknown make or model: " + str(b, "make") + " " + str(b, "model"));
        }
        for (String k : new String[]{"type", "size_type", "energy_type"}) {
            if (optLong(b, k) != null && !codes.getAsJsonObject(k).has(String.valueOf(optLong(b, k)))
                    && !(k.equals("size_type") && codes.getAsJsonObject("van_size_type").has(String.valueOf(optLong(b, k))))) {
                throw new HttpError(400, "unknown " + k + " " + optLong(b, k));
            }
        }
        if (b.has("color") && !b.get("color").isJsonNull()) {
            boolean known = false;
            for (Map.Entry<String, JsonElement> c : codes.getAsJsonObject("color").entrySet()) {
                known |= c.getValue().getAsString().equals(str(b, "color"));
            }
            if (!known) {
                throw new HttpError(400, "unknown color " + str(b, "color"));
            }
        }
        for (String k : VEHICLE_FIELDS) {
            if (b.has(k) && !b.get(k).isJsonNull()) {
                v.add(k, b.get(k));
            }
        }
    }

    /** PATCH ?fields=driver_id: take the vehicle (own or of a joined fleet) into use, or give it back with 0. */
    private JsonObject assignDriver(long me, long id, Req r) {
        if (!r.query.getOrDefault("fields", "").contains("driver_id")) {
            throw new HttpError(400, "only fields=driver_id can be patched");
        }
        JsonObject v = vehicles.get(id);
        if (v == null) {
            throw new HttpError(404, "no such vehicle");
        }
        Long driverId = optLong(snake(r.json()), "driver_id");
        long user = v.get("driver_id").getAsLong();
        if (driverId == null || (driverId != 0 && driverId != me)) {
            throw new HttpError(403, "driver_id is yours or 0");
        }
        if (driverId == 0) {
            if (user == me) {
                v.addProperty("driver_id", 0);
            }
            return v;
        }
        long fleet = v.get("fleet_id").getAsLong();
        if (fleet != me && !fleetIds(me, 1).contains(fleet)) {
            throw new HttpError(403, "neither your vehicle nor one of a fleet you joined");
        }
        if (user != 0 && user != me) {
            throw new HttpError(409, "the vehicle is in use by another driver");
        }
        for (JsonObject other : vehicles.values()) {
            if (other.get("driver_id").getAsLong() == me) {
                other.addProperty("driver_id", 0);
            }
        }
        v.addProperty("driver_id", me);
        return v;
    }

    private JsonObject updateDriver(long me, JsonObject b) {
        Long id = optLong(b, "id");
        if (id != null && id != me) {
            throw new HttpError(403, "another driver's profile");
        }
        JsonObject d = drivers.get(me);
        if (b.has("name") && str(b, "name").trim().isEmpty()) {
            throw new HttpError(400, "a name is needed");
        }
        // the e-mail is the sign-in and stays
        for (String k : new String[]{"name", "mobile_phone_number", "address", "city", "country", "logo_url", "logo_url_small"}) {
            if (!str(b, k).isEmpty()) {
                d.addProperty(k, str(b, k));
            }
        }
        return driverJson(me);
    }

    private String storePhoto(Req r, String name) {
        Object[] photo = StubServer.multipart(r).get("photo");
        if (photo == null || ((byte[]) photo[1]).length == 0) {
            throw new HttpError(400, "a part named photo is needed");
        }
        String key = name + "-" + ids.incrementAndGet();
        photos.put(key, photo);
        return StubServer.baseUrl() + "/photos/" + key;
    }

    private JsonObject requestAffiliation(long me, JsonObject b) {
        Long fleetId = optLong(b, "buying_fleet");
        if (fleetId == null || !fleets.containsKey(fleetId)) {
            throw new HttpError(404, "no such fleet " + fleetId);
        }
        for (JsonObject a : affiliations.values()) {
            if (a.get("selling_fleet").getAsLong() == me && a.get("buying_fleet").getAsLong() == fleetId
                    && invitationStatus(a) != 2) {
                throw new HttpError(409, "a request to this fleet exists");
            }
        }
        long now = System.currentTimeMillis();
        JsonObject sentTo = new JsonObject();
        sentTo.addProperty("fleet", fleetId);
        JsonObject invitation = new JsonObject();
        invitation.add("sent_to", sentTo);
        invitation.addProperty("status", 0);
        JsonObject a = new JsonObject();
        a.addProperty("id", ids.incrementAndGet());
        a.addProperty("created", date(now));
        a.addProperty("modified", date(now));
        a.addProperty("selling_fleet", me);
        a.addProperty("buying_fleet", fleetId);
        a.addProperty("fare", 0.0);
        a.add("invitation", invitation);
        affiliations.put(a.get("id").getAsLong(), a);
        return a;
    }

    /** Fleets by the driver's request status: 1 joined, 0 pending, -1 neither (available). */
    private Resp fleetList(long me, int status) {
        List<Long> joined = fleetIds(me, 1);
        List<Long> pending = fleetIds(me, 0);
        JsonArray list = new JsonArray();
        for (long id : fleets.keySet()) {
            boolean in = status == 1 ? joined.contains(id) : status == 0 ? pending.contains(id)
                    : !joined.contains(id) && !pending.contains(id);
            if (in) {
                list.add(fleetJson(id));
            }
        }
        return Resp.json(list);
    }

    private List<Long> fleetIds(long me, long status) {
        List<Long> ids = new ArrayList<>();
        for (JsonObject a : affiliations.values()) {
            if (a.get("selling_fleet").getAsLong() == me && invitationStatus(a) == status) {
                ids.add(a.get("buying_fleet").getAsLong());
            }
        }
        return ids;
    }

    private static long invitationStatus(JsonObject affiliation) {
        return affiliation.getAsJsonObject("invitation").get("status").getAsLong();
    }

    private List<JsonObject> transactions(long me, long fleetId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : transactions) {
            if (t.get("buying_entity").getAsLong() == me && t.get("selling_entity").getAsLong() == fleetId) {
                list.add(t);
            }
        }
        return list;
    }

    private JsonObject vehicleJson(JsonObject v) {
        JsonObject o = copy(v);
        o.add("vehicle_id", v.get("id"));
        for (String size : new String[]{"small", "medium", "big"}) {
            if (!o.has("photo_url_" + size)) {
                o.addProperty("photo_url_" + size, "");
            }
        }
        return o;
    }

    private JsonObject fleetJson(long id) {
        JsonObject o = copy(fleets.get(id));
        o.remove("terms");
        return o;
    }

    /** The fleet's business terms in seed.json: currency, driver_share, fare. */
    private JsonObject terms(long fleetId) {
        return fleets.get(fleetId).getAsJsonObject("terms");
    }

    /** The driver's profile (the Entity of AuthNew, the Driver of /fleets/{id}). */
    private JsonObject driverJson(long id) {
        JsonObject o = copy(drivers.get(id));
        o.addProperty("state", accounts.get(email(id)).confirmed ? "confirmed" : "pending");
        return o;
    }

    // ---- admin (/_admin/...) ----

    synchronized Resp admin(String what, Map<String, String> q) {
        switch (what) {
            case "rides/offer":
                return Resp.json(offerRide(parseLong(q.get("driver")), q.getOrDefault("kind", "ondemand"), q.get("from"),
                        q.get("to"), parseLong(q.getOrDefault("in_minutes", q.getOrDefault("kind", "").equals("scheduled") ? "120" : "0"))));
            case "rides/cancel":
                return Resp.json(passengerCancel(parseLong(q.get("ride"))));
            case "rides/get": {
                JsonObject ride = rides.get(parseLong(q.get("ride")));
                if (ride == null) {
                    throw new HttpError(404, "no such ride");
                }
                return Resp.json(ride);
            }
            case "affiliations/answer":
                return Resp.json(answerAffiliation(parseLong(q.get("driver")), parseLong(q.get("fleet")),
                        parseLong(q.getOrDefault("status", "1"))));
            case "transactions/charge":
                return Resp.json(charge(parseLong(q.get("driver")), parseLong(q.get("fleet")), Double.parseDouble(q.get("amount"))));
            case "mail": {
                for (int i = mails.size() - 1; i >= 0; i--) {
                    if (mails.get(i).get("email").getAsString().equalsIgnoreCase(q.getOrDefault("email", ""))) {
                        return Resp.json(mails.get(i));
                    }
                }
                throw new HttpError(404, "no mail to " + q.get("email"));
            }
            case "drivers": {
                JsonArray list = new JsonArray();
                for (long id : drivers.keySet()) {
                    if (!q.containsKey("email") || email(id).equalsIgnoreCase(q.get("email"))) {
                        list.add(driverJson(id));
                    }
                }
                return Resp.json(list);
            }
            case "appdata/next":
                appDataNext = q.get("body");
                return Resp.json(new JsonObject());
            case "crumbs": {
                JsonArray list = new JsonArray();
                for (JsonObject c : crumbs) {
                    if (!q.containsKey("driver") || c.get("driver_id").getAsLong() == parseLong(q.get("driver"))) {
                        JsonObject o = copy(c);
                        o.remove("at");
                        list.add(o);
                    }
                }
                return Resp.json(list);
            }
            case "notifications": {
                JsonArray list = new JsonArray();
                for (JsonObject n : notifications.values()) {
                    if (!q.containsKey("driver") || n.get("driver").getAsLong() == parseLong(q.get("driver"))) {
                        list.add(n);
                    }
                }
                return Resp.json(list);
            }
            default:
                throw new HttpError(404, "no such admin call: " + what);
        }
    }

    /** The fleet charges a driver who joined it (a fee): a transaction of minus the amount. */
    private JsonObject charge(long driverId, long fleetId, double amount) {
        if (!fleetIds(driverId, 1).contains(fleetId)) {
            throw new HttpError(404, "driver " + driverId + " has not joined fleet " + fleetId);
        }
        long now = System.currentTimeMillis();
        JsonObject t = new JsonObject();
        t.addProperty("id", ids.incrementAndGet());
        t.addProperty("created", date(now));
        t.addProperty("modified", date(now));
        t.addProperty("selling_entity_kind", 1);
        t.addProperty("selling_entity", fleetId);
        t.addProperty("seller_is_driver", false);
        t.addProperty("buying_entity_kind", 2);
        t.addProperty("buying_entity", driverId);
        t.add("currency", terms(fleetId).get("currency"));
        t.addProperty("total", -round2(amount));
        t.addProperty("charge_method", "cc");
        t.addProperty("charge_status", "paid");
        t.addProperty("charge_paid", true);
        transactions.add(t);
        return t;
    }

    // ---- helpers ----

    /** Server dates: UTC, six fraction digits, always zero (the app reads them as milliseconds). */
    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000000Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Request keys in snake_case whichever way the app's Gson model spells them (logoUrl -> logo_url). */
    static JsonObject snake(JsonObject o) {
        JsonObject s = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            s.add(e.getKey().replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT), e.getValue());
        }
        return s;
    }

    private static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    private static String str(JsonObject o, String key) {
        return Google.str(o, key);
    }

    private static Long optLong(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            throw new HttpError(400, key + " is not a number");
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            throw new HttpError(400, "not a number: " + s);
        }
    }

    private static byte[] solidPng(int rgb) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb | 0x404040);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }
}
