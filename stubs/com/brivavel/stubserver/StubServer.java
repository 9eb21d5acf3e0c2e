// Replacement server (a stand-in for the app's outside servers, which can't be had here): one HTTPS server
// for the driver API, PubNub, Google web services, Facebook Graph and Slack webhooks.
package com.brivavel.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1:443 and answers by the request's Host header: driverapi.shiftdriver.test (the
 * dispatch side under /_admin/), pubsub.pubnub.com, maps.googleapis.com, graph.facebook.com and
 * hooks.slack.com. A hosts file given to the JVM (-Djdk.net.hosts.file) maps those names to 127.0.0.1,
 * a CONNECT proxy of this server (-Dhttps.proxyHost) takes the PubNub SDK's random host names, and the
 * JVM trusts the server's key through -Djavax.net.ssl.trustStore; key and hosts file are made at build
 * time under target/stubserver/.
 *
 * State is in memory, one server per JVM. Tests and the start call ensureStarted(); the static
 * methods below reach the running server over its /_admin/ paths, so they work from any class
 * loader (Robolectric loads this class again in each sandbox).
 */
public class StubServer {
    static final Logger LOG = Logger.getLogger("com.brivavel.stubserver");
    static final Gson GSON = new Gson();
    static final String API_HOST = "driverapi.shiftdriver.test";

    private static StubServer running;

    private final HttpsServer server;
    private final ExecutorService executor;
    final PubNubHub pubnub = new PubNubHub();
    final DriverApi api;
    final Google google;
    final Graph graph;

    StubServer(int port, JsonObject seed) throws Exception {
        google = new Google(seed);
        graph = new Graph();
        api = new DriverApi(seed, pubnub, google, graph);
        server = HttpsServer.create(new InetSocketAddress(address(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        // PubNub long-polls hold a thread each, so the pool grows as needed; daemon threads let the JVM end
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
    }

    /** Starts the server once per JVM; a server already answering (from another class loader) is reused. */
    public static synchronized void ensureStarted() {
        if (running != null || ping()) {
            return;
        }
        try {
            StubServer s = new StubServer(port(), loadSeed());
            // the dispatcher thread takes the daemon flag of the thread that starts it
            Thread starter = new Thread(s.server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = s;
            LOG.info("replacement server listening on " + address().getHostAddress() + ":" + port());
            s.startTunnel();
        } catch (BindException e) {
            for (int i = 0; i < 50 && !ping(); i++) {
                sleep(100);
            }
            if (!ping()) {
                throw new IllegalStateException("port " + port() + " is taken by something else", e);
            }
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    /** Runs the server in the foreground (same JVM flags as the tests). */
    public static void main(String[] args) throws Exception {
        ensureStarted();
        Thread.currentThread().join();
    }

    // ---- dispatch side and recorded state, through /_admin/ (see DriverApi.admin) ----

    /** Calls https://driverapi.shiftdriver.test/_admin/{path}?k1=v1&... and returns its JSON text. */
    public static String admin(String path, Object... params) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            q.append(q.length() == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
        }
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(baseUrl() + "/_admin/" + path + q).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(120000);
            int code = c.getResponseCode();
            String body = new String(readAll(code < 400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IllegalStateException(code + " " + body);
            }
            return body;
        } catch (IOException e) {
            throw new IllegalStateException("replacement server unreachable: " + e, e);
        }
    }

    /** Creates a ride and offers it on the driver's PubNub channel; kind "ondemand" or "scheduled". Returns the ride id. */
    public static long offerRide(long driverId, String kind, String fromPlaceId, String toPlaceId) {
        return adminJson("rides/offer", "driver", driverId, "kind", kind, "from", fromPlaceId, "to", toPlaceId)
                .get("id").getAsLong();
    }

    /** The passenger cancels: status cancelled, announced on the driver's channel. */
    public static void cancelRideAsPassenger(long rideId) {
        admin("rides/cancel", "ride", rideId);
    }

    /** The fleet answers the driver's join request: 1 accepted, 2 rejected; announced on the driver's channel. */
    public static void answerAffiliation(long driverId, long fleetId, int invitationStatus) {
        admin("affiliations/answer", "driver", driverId, "fleet", fleetId, "status", invitationStatus);
    }

    /** The fleet charges the driver (who joined it) a fee: a transaction of minus the amount. */
    public static void chargeDriver(long driverId, long fleetId, double amount) {
        admin("transactions/charge", "driver", driverId, "fleet", fleetId, "amount", amount);
    }

    /** Registers a Facebook account whose Graph `me` answers for the given access token. */
    public static void registerFacebookAccount(String accessToken, String id, String firstName, String lastName, String email) {
        admin("facebook/register", "token", accessToken, "id", id, "first_name", firstName, "last_name", lastName, "email", email);
    }

    /** The next GET appdata/all answers this JSON (status 200) in place of the app data, once. */
    public static void nextAppData(String json) {
        admin("appdata/next", "body", json);
    }

    /** The PIN of the last mail sent to this address. */
    public static String lastPin(String email) {
        return adminJson("mail", "email", email).get("pin").getAsString();
    }

    /** The token of the confirmation link in the last mail sent to this address. */
    public static String lastConfirmToken(String email) {
        return adminJson("mail", "email", email).get("confirm_token").getAsString();
    }

    /** "status", or "status/stage" while ongoing, e.g. "ongoing/pob". */
    public static String rideStatus(long rideId) {
        JsonObject ride = adminJson("rides/get", "ride", rideId);
        String status = ride.get("status").getAsString();
        return status.equals("ongoing") ? status + "/" + ride.get("status_ongoing_stage").getAsString() : status;
    }

    /** Waits until a PubNub subscriber long-polls the channel (the driver id as a string). */
    public static boolean awaitSubscriber(String channel, long millis) {
        return adminJson("pubnub/await", "channel", channel, "ms", millis).get("subscribed").getAsBoolean();
    }

    /** The crumbs the driver sent, oldest first. */
    public static JsonArray crumbs(long driverId) {
        return new JsonParser().parse(admin("crumbs", "driver", driverId)).getAsJsonArray();
    }

    /** Every Slack webhook post: {path, text}. */
    public static JsonArray slackPosts() {
        return new JsonParser().parse(admin("slack")).getAsJsonArray();
    }

    /** The notifications sent to the driver's channel: {token, driver, ride, kind, alert, confirmed}. */
    public static JsonArray notifications(long driverId) {
        return new JsonParser().parse(admin("notifications", "driver", driverId)).getAsJsonArray();
    }

    static JsonObject adminJson(String path, Object... params) {
        return new JsonParser().parse(admin(path, params)).getAsJsonObject();
    }

    // ---- HTTP plumbing ----

    /** One request, as the handlers see it. */
    static final class Req {
        final String method;
        final String host;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange ex;
        final List<String> args = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    path.add(decode(s));
                }
            }
            parseForm(ex.getRequestURI().getRawQuery(), query);
            body = readAll(ex.getRequestBody());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; empty body gives an empty object. */
        JsonObject json() {
            String t = text().trim();
            if (t.isEmpty()) {
                return new JsonObject();
            }
            try {
                return new JsonParser().parse(t).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new HttpError(400, "body is not a JSON object");
            }
        }

        /** Matches method and a path like "rides/{@literal *}/{@literal *}"; the wildcards land in args. */
        boolean at(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != path.size()) {
                return false;
            }
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    args.add(path.get(i));
                } else if (!p[i].equals(path.get(i))) {
                    return false;
                }
            }
            return true;
        }

        long argLong(int i) {
            try {
                return Long.parseLong(args.get(i));
            } catch (NumberFormatException e) {
                throw new HttpError(404, "no such id: " + args.get(i));
            }
        }
    }

    /** An answer: status, content type, bytes. */
    static final class Resp {
        final int code;
        final String type;
        final byte[] body;

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Resp json(int code, JsonElement e) {
            return new Resp(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Resp json(JsonElement e) {
            return json(200, e);
        }

        static Resp text(String s) {
            return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A refusal with its HTTP status; the message goes out as {"error": message}. */
    static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        String what = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Req req = new Req(ex);
            what = req.method + " https://" + req.host + ex.getRequestURI();
            switch (req.host) {
                case API_HOST:
                    resp = !req.path.isEmpty() && req.path.get(0).equals("_admin") ? admin(req) : api.handle(req);
                    break;
                case "maps.googleapis.com":
                    resp = google.handle(req);
                    break;
                case "graph.facebook.com":
                    resp = graph.handle(req);
                    break;
                case "hooks.slack.com":
                    resp = slack(req);
                    break;
                default:
                    // the PubNub SDK moves to pubsub-<random>.pubnub.com on every resubscribe
                    if (!req.host.endsWith(".pubnub.com")) {
                        throw new HttpError(404, "unknown host " + req.host);
                    }
                    resp = pubnub.handle(req);
            }
        } catch (HttpError e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", e.getMessage());
            resp = Resp.json(e.code, err);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, what, e);
            JsonObject err = new JsonObject();
            err.addProperty("error", String.valueOf(e));
            resp = Resp.json(500, err);
        }
        if (!what.contains("/subscribe/") && !what.contains("/heartbeat")) {
            LOG.fine(what + " -> " + resp.code);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.body);
            }
        } catch (IOException e) {
            // the client gave up (an abandoned long-poll)
        } finally {
            ex.close();
        }
    }

    /** /_admin/...: the dispatch side and the recorded state, as JSON. */
    private Resp admin(Req req) {
        Map<String, String> q = req.query;
        String what = String.join("/", req.path.subList(1, req.path.size()));
        switch (what) {
            case "ping":
                return Resp.json(new JsonObject());
            case "slack":
                return Resp.json(slackPostsCopy());
            case "pubnub/await": {
                JsonObject o = new JsonObject();
                o.addProperty("subscribed", pubnub.awaitSubscriber(q.get("channel"), Long.parseLong(q.getOrDefault("ms", "10000"))));
                return Resp.json(o);
            }
            case "facebook/register":
                return Resp.json(graph.register(q.get("token"), q.get("id"), q.get("first_name"), q.get("last_name"), q.get("email")));
            default:
                return api.admin(what, q);
        }
    }

    // ---- the tunnel: an HTTP CONNECT proxy in front of the server ----

    /**
     * The PubNub SDK picks a new host name pubsub-<random>.pubnub.com on each resubscribe, which no
     * hosts file can list, so the JVM is also given -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=3128:
     * clients then ask this proxy for a tunnel (CONNECT host:443) instead of resolving the name, and
     * every tunnel leads to this server, which tells the hosts apart by the Host header.
     */
    private void startTunnel() throws IOException {
        String host = System.getProperty("https.proxyHost");
        if (host == null) {
            return;
        }
        int proxyPort = Integer.getInteger("https.proxyPort", 3128);
        ServerSocket ss = new ServerSocket(proxyPort, 64, address());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = ss.accept();
                    executor.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stubserver-tunnel");
        accept.setDaemon(true);
        accept.start();
        LOG.info("tunnel (CONNECT proxy) on " + address().getHostAddress() + ":" + proxyPort);
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(address(), port())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.length() > 8192) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread back = new Thread(() -> pipe(upstream, c), "stubserver-tunnel-back");
            back.setDaemon(true);
            back.start();
            pipe(c, upstream);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client or the server closed the tunnel
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    // ---- Slack incoming webhooks: every post is accepted and recorded ----

    private final JsonArray slackPosts = new JsonArray();

    private Resp slack(Req req) {
        if (!req.method.equals("POST") || req.path.isEmpty() || !req.path.get(0).equals("services")) {
            throw new HttpError(404, "no_service");
        }
        JsonObject post = new JsonObject();
        post.addProperty("path", "/" + String.join("/", req.path));
        JsonElement text = req.json().get("text");
        if (text == null || !text.isJsonPrimitive()) {
            throw new HttpError(400, "no_text");
        }
        post.addProperty("text", text.getAsString());
        synchronized (slackPosts) {
            slackPosts.add(post);
        }
        LOG.info("slack " + post.get("path").getAsString() + ": " + text.getAsString());
        return Resp.text("ok");
    }

    JsonArray slackPostsCopy() {
        synchronized (slackPosts) {
            return new JsonParser().parse(slackPosts.toString()).getAsJsonArray();
        }
    }

    // ---- helpers ----

    /** The loopback address the server, its tunnel and the hosts file use (the JVM's https.proxyHost). */
    static InetAddress address() {
        try {
            return InetAddress.getByName(System.getProperty("https.proxyHost", "127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static int port() {
        return Integer.getInteger("stubserver.port", 443);
    }

    static String baseUrl() {
        return "https://" + API_HOST + (port() == 443 ? "" : ":" + port());
    }

    private static boolean ping() {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(baseUrl() + "/_admin/ping").openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** The server's key: the trust store file the JVM is given holds it (or -Dstubserver.keystore). */
    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stubserver.keystore", System.getProperty("javax.net.ssl.trustStore"));
        if (file == null) {
            throw new IllegalStateException("no key: run with -Djavax.net.ssl.trustStore=target/stubserver/stubserver.p12 (see README)");
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** seed.json beside this class: from the class path if it was copied there, else from the source tree. */
    static JsonObject loadSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = new FileInputStream(System.getProperty("stubserver.seed", "stubs/com/brivavel/stubserver/seed.json"));
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** a=1&b=2 into the map (form values: '+' is a space). */
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            if (!k.isEmpty()) {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    /** The parts of a multipart/form-data body by field name: {type, bytes}. */
    static Map<String, Object[]> multipart(Req req) {
        String ct = req.header("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        Map<String, Object[]> parts = new LinkedHashMap<>();
        if (b < 0) {
            return parts;
        }
        byte[] delim = ("--" + ct.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = req.body;
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String name = null;
                String type = "text/plain";
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"?([^\";]*)\"?").matcher(line);
                        name = m.find() ? m.group(1) : null;
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                int from = headEnd + 4;
                int to = Math.max(from, next - 2);
                if (name != null) {
                    parts.put(name, new Object[]{type, java.util.Arrays.copyOfRange(body, from, to)});
                }
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static {
        // the server's log (mails with PINs and confirmation links among it) goes to stdout
        StreamHandler out = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord r) {
                return "[stubserver] " + r.getMessage() + (r.getThrown() != null ? " " + r.getThrown() : "") + "\n";
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        // each Robolectric sandbox loads this class again; the logger is the JVM's, so one handler is enough
        if (LOG.getHandlers().length == 0) {
            LOG.setUseParentHandlers(false);
            LOG.addHandler(out);
        }
    }
}
