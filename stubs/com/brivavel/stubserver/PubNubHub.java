// Part of the replacement server (stubs): stands in for PubNub's REST service.
package com.brivavel.stubserver;

import com.brivavel.stubserver.StubServer.HttpError;
import com.brivavel.stubserver.StubServer.Req;
import com.brivavel.stubserver.StubServer.Resp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pubsub.pubnub.com as the Java SDK 3.7.10 calls it: time, publish, subscribe (V2 long-poll with time
 * tokens), presence heartbeat and leave. A message published on a channel reaches every subscriber of
 * that channel; a subscribe with time token T answers the messages published after T, or is held
 * until one comes (or HOLD_MS pass). Keys are accepted whatever they are.
 */
final class PubNubHub {
    private static final long HOLD_MS = 45000;
    private static final int KEEP = 200;

    /** {time token, channel, publisher, message} in publishing order */
    private final List<Object[]> messages = new ArrayList<>();
    private final Map<String, Integer> waiting = new HashMap<>();
    private long lastToken;

    /**
     * Publish and subscribe keys are never checked in this stub, whereas PubNub refuses keys it
     * does not know.
     */
    Resp handle(Req req) {
        List<String> p = req.path;
        if (req.at("GET", "time/*")) {
            JsonArray a = new JsonArray();
            a.add(new JsonPrimitive(currentToken()));
            return Resp.json(a);
        }
        if (req.at("GET", "publish/*/*/*/*/*/*")) {
            JsonElement message;
            try {
                message = new JsonParser().parse(req.args.get(5));
            } catch (RuntimeException e) {
                return Resp.json(400, array(0, "Invalid JSON", "0"));
            }
            long tt = publish(req.args.get(3), req.query.getOrDefault("uuid", ""), message);
            return Resp.json(array(1, "Sent", String.valueOf(tt)));
        }
        if (req.at("GET", "v2/subscribe/*/*/*")) {
            return subscribe(req.args.get(1), req.query.getOrDefault("tt", "0"), req.args.get(0));
        }
        // Heartbeat and leave are only acknowledged here; no presence state is kept, so nothing
        // tracks who is on a channel as PubNub does.
        if (p.size() == 7 && p.get(0).equals("v2") && p.get(1).equals("presence") && p.get(4).equals("channel")) {
            JsonObject o = new JsonObject();
            o.addProperty("status", 200);
            o.addProperty("message", "OK");
            if (p.get(6).equals("leave")) {
                o.addProperty("action", "leave");
            } else if (!p.get(6).equals("heartbeat")) {
                throw new HttpError(404, "unknown presence call");
            }
            o.addProperty("service", "Presence");
            return Resp.json(o);
        }
        throw new HttpError(404, "unknown PubNub call");
    }

    /** Stores the message and wakes the subscribers; returns its time token. */
    synchronized long publish(String channel, String publisher, JsonElement message) {
        long tt = nextToken();
        messages.add(new Object[]{tt, channel, publisher, message});
        if (messages.size() > KEEP) {
            messages.remove(0);
        }
        StubServer.LOG.info("pubnub " + channel + " <- " + message);
        notifyAll();
        return tt;
    }

    /** True once a subscriber is long-polling the channel. */
    synchronized boolean awaitSubscriber(String channel, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (waiting.getOrDefault(channel, 0) == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private synchronized Resp subscribe(String channelList, String tt, String subKey) {
        List<String> channels = new ArrayList<>();
        for (String c : channelList.split(",")) {
            // Presence channels (those ending in -pnpres) are dropped, so a subscriber never gets
            // the join, leave or timeout events PubNub sends on them.
            if (!c.isEmpty() && !c.endsWith("-pnpres")) {
                channels.add(c);
            }
        }
        long since;
        try {
            since = Long.parseLong(tt);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Invalid Timetoken");
        }
        JsonArray found = new JsonArray();
        long next = since == 0 ? currentToken() : since;
        if (since != 0) {
            long end = System.currentTimeMillis() + HOLD_MS;
            for (String c : channels) {
                waiting.merge(c, 1, Integer::sum);
            }
            notifyAll();
            try {
                while (true) {
                    for (Object[] m : messages) {
                        if ((Long) m[0] > since && channels.contains((String) m[1])) {
                            found.add(envelope(m, subKey));
                            next = Math.max(next, (Long) m[0]);
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (found.size() > 0 || left <= 0) {
                        break;
                    }
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                for (String c : channels) {
                    waiting.merge(c, -1, Integer::sum);
                }
            }
            if (found.size() == 0) {
                next = Math.max(since, currentToken());
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(next));
        t.addProperty("r", 1);
        JsonObject o = new JsonObject();
        o.add("t", t);
        o.add("m", found);
        return Resp.json(o);
    }

    private static JsonObject envelope(Object[] m, String subKey) {
        JsonObject p = new JsonObject();
        p.addProperty("t", String.valueOf(m[0]));
        p.addProperty("r", 1);
        JsonObject e = new JsonObject();
        e.addProperty("a", "1");
        e.addProperty("f", 0);
        e.addProperty("i", (String) m[2]);
        e.add("p", p);
        e.addProperty("k", subKey);
        e.addProperty("c", (String) m[1]);
        e.add("d", (JsonElement) m[3]);
        return e;
    }

    private long nextToken() {
        lastToken = Math.max(System.currentTimeMillis() * 10000, lastToken + 1);
        return lastToken;
    }

    /** A token no later message can share, so a subscriber given it misses nothing published afterwards. */
    private synchronized long currentToken() {
        return nextToken();
    }

    private static JsonArray array(int code, String text, String tt) {
        JsonArray a = new JsonArray();
        a.add(new JsonPrimitive(code));
        a.add(new JsonPrimitive(text));
        a.add(new JsonPrimitive(tt));
        return a;
    }
}
