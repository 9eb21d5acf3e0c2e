// Part of the replacement server (stubs): stands in for Facebook's Graph API.
package com.brivavel.stubserver;

import com.brivavel.stubserver.StubServer.HttpError;
import com.brivavel.stubserver.StubServer.Req;
import com.brivavel.stubserver.StubServer.Resp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * graph.facebook.com, a sign-in service, so a plain stand-in: `me` answers the profile of an account
 * registered on this server (by its access token); every other Graph path the Facebook SDK calls on
 * its own (app settings, events) gets an empty object, and a batch gets one such answer per request,
 * so the SDK carries on.
 */
final class Graph {
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();

    synchronized JsonObject register(String token, String id, String firstName, String lastName, String email) {
        if (token == null || id == null || firstName == null || lastName == null || email == null) {
            throw new HttpError(400, "token, id, first_name, last_name and email are needed");
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", firstName + " " + lastName);
        p.addProperty("first_name", firstName);
        p.addProperty("last_name", lastName);
        p.addProperty("email", email);
        accounts.put(token, p);
        return p;
    }

    /** The account of this access token, or null. */
    synchronized JsonObject account(String token) {
        return token == null ? null : accounts.get(token);
    }

    Resp handle(Req req) {
        List<String> path = req.path;
        // the version prefix (v3.0 ...) is optional
        if (!path.isEmpty() && path.get(0).matches("v\\d+\\.\\d+")) {
            path = path.subList(1, path.size());
        }
        Map<String, String> params = new LinkedHashMap<>(req.query);
        String type = req.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            for (Map.Entry<String, Object[]> part : StubServer.multipart(req).entrySet()) {
                params.put(part.getKey(), new String((byte[]) part.getValue()[1], StandardCharsets.UTF_8));
            }
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            StubServer.parseForm(req.text(), params);
        }
        if (path.isEmpty() && params.containsKey("batch")) {
            JsonArray answers = new JsonArray();
            for (JsonElement e : new JsonParser().parse(params.get("batch")).getAsJsonArray()) {
                String url = e.getAsJsonObject().get("relative_url").getAsString();
                Map<String, String> q = new LinkedHashMap<>();
                int mark = url.indexOf('?');
                StubServer.parseForm(mark < 0 ? null : url.substring(mark + 1), q);
                q.putIfAbsent("access_token", params.get("access_token"));
                String p = (mark < 0 ? url : url.substring(0, mark)).replaceFirst("^/?(v\\d+\\.\\d+/)?", "");
                JsonObject answer = new JsonObject();
                try {
                    answer.addProperty("body", answer(p, q).toString());
                    answer.addProperty("code", 200);
                } catch (HttpError err) {
                    answer.addProperty("body", error(err.getMessage()).toString());
                    answer.addProperty("code", err.code);
                }
                // Each batch answer carries an empty header list here, while Facebook lists the
                // response headers of each call.
                answer.add("headers", new JsonArray());
                answers.add(answer);
            }
            return Resp.json(answers);
        }
        try {
            return Resp.json(answer(String.join("/", path), params));
        } catch (HttpError err) {
            return Resp.json(err.code, error(err.getMessage()));
        }
    }

    private JsonObject answer(String path, Map<String, String> params) {
        // Any path but `me` gets an empty object in this stub, whereas Facebook answers calls such
        // as app settings with their real data.
        if (!path.equals("me")) {
            return new JsonObject();
        }
        JsonObject p = account(params.get("access_token"));
        if (p == null) {
            throw new HttpError(400, "Invalid OAuth access token.");
        }
        String fields = params.getOrDefault("fields", "id,name");
        JsonObject me = new JsonObject();
        // Requested fields the stored profile lacks are skipped without an error, whereas Facebook
        // refuses a request that names a field that does not exist.
        for (String f : fields.split(",")) {
            if (p.has(f.trim())) {
                me.add(f.trim(), p.get(f.trim()));
            }
        }
        return me;
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "OAuthException");
        e.addProperty("code", 190);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }
}
