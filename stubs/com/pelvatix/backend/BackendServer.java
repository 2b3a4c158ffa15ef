/*
 * Stand-in for the Pelvatix backend and for the diagnostics log endpoint, which cannot be reached
 * here. Written from the SDK's own rest/*Request classes (paths, {"data": {...}} bodies, query and
 * X-BP-USERID header) and from the parsers in rest/*Response and datatypes/*.fromJSONObject. It
 * answers from its own state: seed.json beside this class plus what it has been sent.
 */
package com.pelvatix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private final HttpServer server;

    private final Map<String, JSONObject> customers = new LinkedHashMap<>();
    private final Map<Long, JSONObject> tagTypes = new LinkedHashMap<>();
    private final Map<Long, JSONObject> tags = new LinkedHashMap<>();
    private final Map<Long, JSONObject> bitplaces = new LinkedHashMap<>();
    private final Map<Long, String> imagesBase64 = new HashMap<>();
    private final JSONArray seedMessages;
    private long nextBitplaceId = 1000;
    private long nextTagId = 1000;

    private final Map<String, User> usersById = new LinkedHashMap<>();
    private final Map<String, User> usersBySession = new HashMap<>();

    private final List<JSONObject> registrations = new ArrayList<>();
    private final List<JSONObject> bitplaceEvents = new ArrayList<>();
    private final List<String> confirmedPushTokens = new ArrayList<>();
    private final List<JSONArray> logUploads = new ArrayList<>();

    /** One registered UA instance. */
    private static class User {
        String id;
        String customerId;
        String sharedDeviceIdentifier;
        String deviceToken;
        String applicationToken;
        String session;
        String preferences = "PREFS_UNKNOWN";
        JSONArray channelTagIds = new JSONArray();
        final Map<Long, JSONObject> inbox = new LinkedHashMap<>();
    }

    /** An error answer: HTTP status plus one ResponseErrorMessage entry. */
    private static class Failure extends Exception {
        final int httpStatus;
        final int code;
        final String type;

        Failure(int httpStatus, int code, String type, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.code = code;
            this.type = type;
        }
    }

    private BackendServer(int port) throws IOException, JSONException {
        final JSONObject seed = new JSONObject(read(getClass().getResourceAsStream("seed.json")));
        for (JSONObject c : objects(seed.getJSONArray("customers"))) {
            customers.put(c.getString("customerID"), c);
        }
        for (JSONObject t : objects(seed.getJSONArray("tagTypes"))) {
            tagTypes.put(t.getLong("id"), t);
        }
        for (JSONObject t : objects(seed.getJSONArray("tags"))) {
            tags.put(t.getLong("id"), t);
        }
        for (JSONObject b : objects(seed.getJSONArray("bitplaces"))) {
            bitplaces.put(b.getLong("id"), b);
        }
        for (JSONObject i : objects(seed.getJSONArray("images"))) {
            final InputStream in = getClass().getResourceAsStream(i.getString("file"));
            imagesBase64.put(i.getLong("id"), Base64.getEncoder().encodeToString(in.readAllBytes()));
            in.close();
        }
        seedMessages = seed.getJSONArray("messages");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        try {
            return new BackendServer(port);
        } catch (JSONException e) {
            throw new IOException("bad seed.json", e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getLogUrl() {
        return getBaseUrl() + "log";
    }

    public void stop() {
        server.stop(0);
    }

    /** The "data" of every successful registerUa, with the "uaInstanceID" it was given. */
    public synchronized List<JSONObject> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    /** The "data" of every bitplaceEvent received, with the sender's "uaInstanceID". */
    public synchronized List<JSONObject> getBitplaceEvents() {
        return new ArrayList<>(bitplaceEvents);
    }

    public synchronized List<String> getConfirmedPushTokens() {
        return new ArrayList<>(confirmedPushTokens);
    }

    /** Each JSON array the log endpoint received. */
    public synchronized List<JSONArray> getLogUploads() {
        return new ArrayList<>(logUploads);
    }

    /** {"preferences": "PREFS_...", "tagIds": [...]} of a UA instance, or null if unknown. */
    public synchronized JSONObject getChannelPreferences(String uaInstanceId) throws JSONException {
        final User user = usersById.get(uaInstanceId);
        return user == null ? null : new JSONObject().put("preferences", user.preferences).put("tagIds", user.channelTagIds);
    }

    /** Forgets every session access token, so the next request gets the UA-instance error. */
    public synchronized void dropSessions() {
        usersBySession.clear();
        for (User user : usersById.values()) {
            user.session = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The raw form, since the URI parser reads a path starting "//" as an authority.
        final String target = exchange.getRequestURI().toString();
        final int q = target.indexOf('?');
        final String path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
        final String query = q < 0 ? null : target.substring(q + 1);
        final String body = read(exchange.getRequestBody());
        int status = 200;
        JSONObject answer;
        try {
            try {
                answer = new JSONObject().put("status", "ResponseOk");
                synchronized (this) {
                    if (path.equals("log")) {
                        logUploads.add(new JSONArray(body));
                        answer.put("data", new JSONObject().put("received", logUploads.get(logUploads.size() - 1).length()));
                    } else {
                        answer.put("data", dispatch(path, exchange, body, query));
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                throw new Failure(400, 20001, "InvalidRequest", "Bad request: " + e.getMessage());
            }
        } catch (Failure f) {
            status = f.httpStatus;
            try {
                final JSONObject error = new JSONObject().put("code", f.code).put("message", f.getMessage()).put("type", f.type);
                answer = new JSONObject().put("status", "ResponseError")
                        .put("data", new JSONObject().put("ResponseErrorMessage", new JSONArray().put(error)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        final byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        final OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject dispatch(String path, HttpExchange exchange, String body, String query) throws JSONException, Failure {
        // POST requests carry {"data": {...}}, GET requests the query string.
        final JSONObject data = body.isEmpty() ? new JSONObject() : new JSONObject(body).getJSONObject("data");
        if (query != null) {
            for (String pair : query.split("&")) {
                final String[] kv = pair.split("=", 2);
                data.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        if (path.equals("uam/registerUa")) {
            return registerUa(data);
        }
        String token = exchange.getRequestHeaders().getFirst("X-BP-USERID");
        if (token == null || token.isEmpty()) {
            token = data.optString("sessionAccessToken");
        }
        final User user = usersBySession.get(token);
        if (user == null) {
            throw new Failure(401, 10010, "UAInstanceError", "Unknown session access token");
        }
        final JSONObject out = new JSONObject();
        switch (path) {
            case "uam/getPelvatixApplicationToken":
                return out.put("pelvatixApplicationToken", user.applicationToken);
            case "uam/confirmPushNotification":
                user.deviceToken = data.getString("deviceToken");
                confirmedPushTokens.add(user.deviceToken);
                return out;
            case "uam/customerUaPreferenceSettings":
                return new JSONObject(customers.get(user.customerId).getJSONObject("uaPreferenceSettings").toString());
            case "uam/preferNoChannels":
                return setPreferences(user, "PREFS_CIB_ONLY", new JSONArray());
            case "uam/preferAllChannels":
                return setPreferences(user, "PREFS_ALL_CHANNELS", new JSONArray());
            case "uam/preferSelectedChannels":
                final JSONArray ids = data.optJSONArray("tagIdes") != null ? data.getJSONArray("tagIdes") : new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    tag(ids.getLong(i));
                }
                return setPreferences(user, "PREFS_SELECTED_CHANNELS", ids);
            case "uam/retrieveChannelPreferences":
                final JSONArray tagList = new JSONArray();
                for (int i = 0; i < user.channelTagIds.length(); i++) {
                    tagList.put(tag(user.channelTagIds.getLong(i)));
                }
                return out.put("preferences", user.preferences).put("tagList", tagList);
            case "bm/createBitplace":
                final long id = nextBitplaceId++;
                bitplaces.put(id, bitplaceFromRequest(data, id, "GEOFENCE"));
                return out.put("id", id);
            case "bm/updateBitplace":
                final JSONObject old = bitplace(data.getLong("id"));
                final JSONObject updated = bitplaceFromRequest(data, old.getLong("id"), old.getString("type"));
                for (String key : new String[] {"uuid", "major", "minor"}) {
                    updated.putOpt(key, old.opt(key));
                }
                bitplaces.put(old.getLong("id"), updated);
                return out.put("id", old.getLong("id"));
            case "bm/readBitplace":
                return bitplaceOut(bitplace(data.getLong("id")));
            case "bm/getPelvatixWithinRegion":
            case "tm/updateTrackingRegion":
                return inRegion(data);
            case "bm/getTagTypes":
                return out.put("tagTypeList", new JSONArray(tagTypes.values()));
            case "bm/getTagsByTagType":
                return out.put("tagList", tagsOfType(data.getLong("id")));
            case "bm/getTagsIdsByTags":
                return out.put("tagIdsList", tagIdsByNames(data.optLong("bitplaceTagTypeId"), data.getString("bitplaceTags")));
            case "bm/getTagsByPelvatix":
                final JSONObject map = new JSONObject();
                final JSONArray bitplaceIds = data.getJSONArray("ids");
                for (int i = 0; i < bitplaceIds.length(); i++) {
                    final JSONObject b = bitplaces.get(bitplaceIds.getLong(i));
                    if (b != null) {
                        map.put(String.valueOf(bitplaceIds.getLong(i)), bitplaceOut(b).getJSONArray("tags"));
                    }
                }
                return out.put("bitplaceToTagListMap", map);
            case "tm/bitplaceEvent":
                data.getString("eventType");
                data.remove("sessionAccessToken");
                bitplaceEvents.add(data.put("uaInstanceID", user.id));
                return out;
            case "um/getImage":
                final String image = imagesBase64.get(data.getLong("imageId"));
                if (image == null) {
                    throw new Failure(404, 20002, "NotFound", "Unknown image " + data.getLong("imageId"));
                }
                return out.put("imageBase64", image);
            case "mes/getInbox":
                return out.put("inboxMessages", inbox(user, data));
            case "mes/getMessage":
                return out.put("inboxMessage", message(user, data.getLong("messageId")));
            case "mes/getInboxMessageCount":
                int unread = 0;
                final List<JSONObject> messages = messages(user);
                for (JSONObject m : messages) {
                    unread += m.getString("messageStatus").equals("unread") ? 1 : 0;
                }
                return out.put("total", messages.size()).put("unread", unread);
            case "mes/setInboxStatus":
                if (data.optString("clearInbox").equals("true")) {
                    for (JSONObject m : messages(user)) {
                        m.put("messageStatus", "delete");
                    }
                } else if (data.optString("readAll").equals("true")) {
                    for (JSONObject m : messages(user)) {
                        m.put("messageStatus", "read");
                    }
                } else {
                    final JSONObject m = message(user, data.getLong("messageId"));
                    final String newStatus = data.getString("status");
                    if (!newStatus.matches("unread|read|delete")) {
                        throw new Failure(400, 20001, "InvalidRequest", "Unknown status " + newStatus);
                    }
                    m.put("messageStatus", newStatus);
                }
                return out;
            default:
                throw new Failure(404, 20003, "UnknownEndpoint", "Unknown endpoint " + path);
        }
    }

    private JSONObject registerUa(JSONObject data) throws JSONException, Failure {
        final String customerId = data.optString("customerID");
        final JSONObject customer = customers.get(customerId);
        if (customer == null || !customer.getString("customerSecret").equals(data.optString("customerSecret"))) {
            throw new Failure(401, 10001, "AuthenticationError", "Wrong customer id or secret");
        }
        final String device = data.optString("sharedDeviceIdentifier");
        User user = usersById.get(data.optString("uaInstanceID"));
        if (user == null && !device.isEmpty()) {
            for (User u : usersById.values()) {
                if (u.customerId.equals(customerId) && device.equals(u.sharedDeviceIdentifier)) {
                    user = u;
                }
            }
        }
        if (user == null || !user.customerId.equals(customerId)) {
            user = new User();
            user.id = "ua-" + (usersById.size() + 1);
            user.customerId = customerId;
            user.applicationToken = "app-" + UUID.randomUUID();
            for (JSONObject m : objects(new JSONArray(seedMessages.toString()))) {
                user.inbox.put(m.getLong("messageId"), m);
            }
            usersById.put(user.id, user);
        }
        user.sharedDeviceIdentifier = device;
        if (data.has("deviceToken")) {
            user.deviceToken = data.getString("deviceToken");
        }
        usersBySession.remove(user.session);
        user.session = UUID.randomUUID().toString();
        usersBySession.put(user.session, user);
        registrations.add(new JSONObject(data.toString()).put("uaInstanceID", user.id));
        return new JSONObject().put("sessionAccessToken", user.session).put("uaInstanceID", user.id)
                .put("pelvatixApplicationToken", user.applicationToken);
    }

    private JSONObject setPreferences(User user, String preferences, JSONArray tagIds) {
        user.preferences = preferences;
        user.channelTagIds = tagIds;
        return new JSONObject();
    }

    /** Stored form: the response keys, tags as a list of ids, and "type" GEOFENCE or BEACON. */
    private static JSONObject bitplaceFromRequest(JSONObject data, long id, String type) throws JSONException {
        final JSONObject b = new JSONObject().put("id", id).put("type", type);
        for (String key : new String[] {"bitplaceName", "bitplaceDescription", "bitplaceAddress", "bitplaceForeignId",
                "bitplaceUserAgentContext", "bitplaceUrl", "bitplaceStatus"}) {
            b.put(key, data.optString(key));
        }
        for (String key : new String[] {"latitude", "longitude", "radius"}) {
            b.put(key, data.getDouble(key));
        }
        b.put("gmt", data.optInt("gmt"));
        b.put("bitplaceImageId", data.optLong("bitplaceImageId"));
        b.put("tags", data.optJSONArray("tags") != null ? data.getJSONArray("tags") : new JSONArray());
        return b;
    }

    private JSONObject bitplace(long id) throws Failure {
        final JSONObject b = bitplaces.get(id);
        if (b == null) {
            throw new Failure(404, 20002, "NotFound", "Unknown bitplace " + id);
        }
        return b;
    }

    /** A copy with the tag ids replaced by tag objects. */
    private JSONObject bitplaceOut(JSONObject b) throws JSONException, Failure {
        final JSONObject copy = new JSONObject(b.toString());
        final JSONArray tagObjects = new JSONArray();
        for (int i = 0; i < b.getJSONArray("tags").length(); i++) {
            tagObjects.put(tag(b.getJSONArray("tags").getLong(i)));
        }
        return copy.put("tags", tagObjects);
    }

    private JSONObject inRegion(JSONObject data) throws JSONException, Failure {
        final double latitude = data.getDouble("latitude");
        final double longitude = data.getDouble("longitude");
        final double radius = data.getDouble("radius");
        final String type = data.optString("type");
        final List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : bitplaces.values()) {
            final double distance = distance(latitude, longitude, b.getDouble("latitude"), b.getDouble("longitude"));
            if ((type.isEmpty() || type.equals(b.getString("type"))) && distance <= radius) {
                found.add(bitplaceOut(b).put("distance", distance));
            }
        }
        found.sort(Comparator.comparingDouble(b -> b.optDouble("distance")));
        final JSONArray geo = new JSONArray();
        final JSONArray beacons = new JSONArray();
        for (JSONObject b : found) {
            (b.getString("type").equals("BEACON") ? beacons : geo).put(b);
        }
        return new JSONObject().put("pelvatixDtoList", geo).put("beaconsDtoList", beacons).put("trackedRadius", (long) radius);
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    private JSONObject tag(long id) throws Failure {
        final JSONObject t = tags.get(id);
        if (t == null) {
            throw new Failure(404, 20002, "NotFound", "Unknown tag " + id);
        }
        return t;
    }

    private JSONArray tagsOfType(long typeId) throws JSONException, Failure {
        if (!tagTypes.containsKey(typeId)) {
            throw new Failure(404, 20002, "NotFound", "Unknown tag type " + typeId);
        }
        final JSONArray list = new JSONArray();
        for (JSONObject t : tags.values()) {
            if (t.getLong("typeId") == typeId) {
                list.put(t);
            }
        }
        return list;
    }

    /** Ids of the named tags ("a; b") of the type; lacking ones are created in that type. */
    private JSONArray tagIdsByNames(long typeId, String names) throws JSONException, Failure {
        if (typeId != 0) {
            tagsOfType(typeId);
        }
        final JSONArray ids = new JSONArray();
        for (String raw : names.split(";")) {
            final String name = raw.trim();
            if (name.isEmpty()) {
                continue;
            }
            JSONObject found = null;
            for (JSONObject t : tags.values()) {
                if (t.getString("name").equals(name) && (typeId == 0 || t.getLong("typeId") == typeId)) {
                    found = t;
                    break;
                }
            }
            if (found == null) {
                if (typeId == 0) {
                    throw new Failure(404, 20002, "NotFound", "Unknown tag " + name + " and no tag type to create it in");
                }
                found = new JSONObject().put("id", nextTagId++).put("name", name).put("typeId", typeId).put("foreignId", "");
                tags.put(found.getLong("id"), found);
            }
            ids.put(found.getLong("id"));
        }
        return ids;
    }

    /** The user's messages that are not deleted. */
    private static List<JSONObject> messages(User user) throws JSONException {
        final List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : user.inbox.values()) {
            if (!m.getString("messageStatus").equals("delete")) {
                list.add(m);
            }
        }
        return list;
    }

    private static JSONObject message(User user, long id) throws JSONException, Failure {
        final JSONObject m = user.inbox.get(id);
        if (m == null || m.getString("messageStatus").equals("delete")) {
            throw new Failure(404, 20002, "NotFound", "Unknown message " + id);
        }
        return m;
    }

    /** Newest first, or nearest first to the sent point; then the page. */
    private static JSONArray inbox(User user, JSONObject data) throws JSONException {
        final List<JSONObject> list = messages(user);
        if (data.optString("sortType").equals("DISTANCE") && data.has("latitude") && data.has("longitude")) {
            final double latitude = data.getDouble("latitude");
            final double longitude = data.getDouble("longitude");
            list.sort(Comparator.comparingDouble(m -> distance(latitude, longitude, m.optDouble("latitude"), m.optDouble("longitude"))));
        } else {
            list.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("messageCreationDate")).reversed());
        }
        final int start = Math.min(Math.max(data.optInt("paginationStart"), 0), list.size());
        final int count = data.has("paginationCount") ? data.getInt("paginationCount") : list.size();
        return new JSONArray(list.subList(start, Math.min(start + Math.max(count, 0), list.size())));
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        final List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the server alone: java ... com.pelvatix.backend.BackendServer [port] (default 8085). */
    public static void main(String[] args) throws IOException {
        final BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Pelvatix backend at " + backend.getBaseUrl() + ", log endpoint at " + backend.getLogUrl());
    }
}
