/*
 * Builds the JSON object for one event of a diagnostics upload; subclasses call super.toJsonObject
 * and add their own keys to the result. A JSONException is logged through the SDK's text logger,
 * and the partly filled object is still returned.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Writes the base event fields as one JSON object of the upload body: type, name, timestamp (ms
 * since the epoch), location and description. Subclasses add their own fields.
 */
class LoggableEventJSONSerializer {
    private static final Logger logger = DiagnosticsManager.getTextLogger(LoggableEventJSONSerializer.class);

    private final LoggableEvent event;

    LoggableEventJSONSerializer(final LoggableEvent event) {
        this.event = event;
    }

    JSONObject toJsonObject() {
        final JSONObject jsonData = new JSONObject();
        try {
            // type and timestamp use put and are always present; name uses putOpt and is left out
            // when null.
            jsonData.put("type", event.getType());
            jsonData.putOpt("name", event.getName());
            jsonData.put("timestamp", event.getTimestamp().getTime());
            // putOpt skips null values, so an event without a location or description has no key.
            jsonData.putOpt("location", locationToJson(event.getLocation()));
            jsonData.putOpt("description", event.getDescription());
        } catch (final JSONException e) {
            logJSONException(e);
        }
        return jsonData;
    }

    /**
     * Mirrors the database columns: provider, time, latitude and longitude are always written, and
     * accuracy, altitude, bearing and speed only when the location has them, so an unset accuracy
     * is absent rather than 0.
     */
    private static JSONObject locationToJson(final Location location) throws JSONException {
        if (location == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        json.putOpt("provider", location.getProvider());
        json.put("time", location.getTime());
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        if (location.hasAccuracy()) json.put("accuracy", location.getAccuracy());
        if (location.hasAltitude()) json.put("altitude", location.getAltitude());
        if (location.hasBearing()) json.put("bearing", location.getBearing());
        if (location.hasSpeed()) json.put("speed", location.getSpeed());
        return json;
    }

    /**
     * Lets a subclass read its own event's fields after casting.
     */
    protected LoggableEvent getEvent() {
        return event;
    }

    protected void logJSONException(final JSONException e) {
        logger.error("Cannot serialize " + event + " to JSON", e);
    }
}
