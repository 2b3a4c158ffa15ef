/*
 * Describes one event at a place, tagged with an EventType and carrying the place's id, foreign id
 * and name, a position, an optional time, a tracking mode and string metadata. Events come from
 * the Builder, from the plain constructors with chained setters, from JSON, or from a parcel. The
 * JSON form carries metadata as top-level keys but not the name, while the parcel form carries the
 * name but no metadata, so each round trip drops one of them.
 */
package com.pelvatix.sdk.android.datatypes;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class BitplaceEvent implements Parcelable {
    private EventType eventType;
    private long bitplaceId;
    /**
     * These two start as null here, whereas the Builder defaults them to empty strings.
     */
    private String bitplaceName;
    private String foreignBitplaceId;
    private String trackingMode = "";
    private double latitude;
    private double longitude;
    private Date datetime;
    /**
     * Starts as the shared immutable empty map; only the Builder puts another map here.
     */
    private Map<String, String> metadata = Collections.emptyMap();

    public enum EventType {
        BitplaceIN,
        BitplaceOUT,
        Stay,
        UpdateRegion,
        Broadcast,
        LocalBroadcast
    }

    /**
     * Mirrors the event's fields; build passes them through, except that a null datetime or
     * metadata leaves the event's own defaults.
     */
    public static class Builder {
        private EventType eventType;
        private long bitplaceId;
        private String bitplaceName = "";
        private String foreignBitplaceId = "";
        private String trackingMode = "";
        private double latitude;
        private double longitude;
        private Date datetime;
        private Map<String, String> metadata = Collections.emptyMap();

        public Builder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setBitplaceId(long bitplaceId) {
            this.bitplaceId = bitplaceId;
            return this;
        }

        public Builder setBitplaceName(String bitplaceName) {
            this.bitplaceName = bitplaceName;
            return this;
        }

        public Builder setForeignBitplaceId(String foreignBitplaceId) {
            this.foreignBitplaceId = foreignBitplaceId;
            return this;
        }

        public Builder setTrackingMode(String trackingMode) {
            this.trackingMode = trackingMode;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setDatetime(Date datetime) {
            this.datetime = datetime;
            return this;
        }

        /**
         * Uses the wall clock at the time of this call, not at build time.
         */
        public Builder setCurrentDatetime() {
            this.datetime = new Date(System.currentTimeMillis());
            return this;
        }

        public Builder setDatetimeTimestampSeconds(long timestampSeconds) {
            // Epoch seconds become milliseconds, e.g. 90 gives a Date at 90,000 ms.
            this.datetime = new Date(TimeUnit.SECONDS.toMillis(timestampSeconds));
            return this;
        }

        public Builder setMetadata(Map<String, String> metadata) {
            // Copies the map, so later changes to the caller's map do not reach the event; a null
            // map throws.
            this.metadata = new HashMap<>(metadata);
            return this;
        }

        public Builder setDataFromBitplace(Bitplace bitplace) {
            // Copies only id, name and foreign id from the place.
            return this.setBitplaceId(bitplace.getId()).setBitplaceName(bitplace.getName()).setForeignBitplaceId(bitplace.getForeignId());
        }

        public Builder setDataFromLocation(Location location) {
            // A null location leaves the coordinates unchanged, unlike
            // BitplaceEvent.setDataFromLocation, which needs a non-null one.
            if (location == null) {
                return this;
            }
            return this.setLatitude(location.getLatitude()).setLongitude(location.getLongitude());
        }

        public BitplaceEvent build() {
            return new BitplaceEvent(this);
        }
    }

    /**
     * The metadata map is taken by reference from the Builder, which already holds its own copy.
     */
    private BitplaceEvent(Builder builder) {
        this.eventType = builder.eventType;
        this.bitplaceId = builder.bitplaceId;
        this.bitplaceName = builder.bitplaceName;
        this.foreignBitplaceId = builder.foreignBitplaceId;
        this.trackingMode = builder.trackingMode;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        if (builder.datetime != null) {
            this.datetime = builder.datetime;
        }
        if (builder.metadata != null) {
            this.metadata = builder.metadata;
        }
    }

    /**
     * Leaves the event type, names and datetime null, the coordinates at 0 and the tracking mode
     * empty.
     */
    public BitplaceEvent() {
    }

    public BitplaceEvent(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * The place must be non-null; a null loc leaves the coordinates at 0.
     */
    public BitplaceEvent(EventType eventType, Bitplace bitplace, Location loc) {
        this.eventType = eventType;
        this.bitplaceId = bitplace.getId();
        this.bitplaceName = bitplace.getName();
        this.foreignBitplaceId = bitplace.getForeignId();
        if (loc != null) {
            this.latitude = loc.getLatitude();
            this.longitude = loc.getLongitude();
        }
    }

    public BitplaceEvent setDataFromBitplace(Bitplace bitplace) {
        this.bitplaceId = bitplace.getId();
        this.bitplaceName = bitplace.getName();
        this.foreignBitplaceId = bitplace.getForeignId();
        return this;
    }

    public EventType getEventType() {
        return eventType;
    }

    public BitplaceEvent setEventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public long getBitplaceId() {
        return bitplaceId;
    }

    public BitplaceEvent setBitplaceId(long bitplaceId) {
        this.bitplaceId = bitplaceId;
        return this;
    }

    public String getBitplaceName() {
        return bitplaceName;
    }

    public BitplaceEvent setBitplaceName(String bitplaceName) {
        this.bitplaceName = bitplaceName;
        return this;
    }

    public String getForeignBitplaceId() {
        return foreignBitplaceId;
    }

    public BitplaceEvent setForeignBitplaceId(String foreignBitplaceId) {
        this.foreignBitplaceId = foreignBitplaceId;
        return this;
    }

    public String getTrackingMode() {
        return trackingMode;
    }

    public BitplaceEvent setTrackingMode(String trackingMode) {
        this.trackingMode = trackingMode;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public BitplaceEvent setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    /**
     * Unlike the Builder's version, a null location throws here.
     */
    public void setDataFromLocation(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getDatetime() {
        return datetime;
    }

    public BitplaceEvent setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public Map<String, String> getMetadata() {
        // A read-only view over the event's own map, not a copy.
        return Collections.unmodifiableMap(metadata);
    }

    @Override
    public String toString() {
        return "BitplaceEvent{" +
                "eventType=" + eventType +
                " bitplaceName=" + bitplaceName +
                '}';
    }

    public void fromJSONObject(JSONObject json) throws JSONException {
        // Missing coordinates become NaN, a missing id 0 and missing strings empty; the name and
        // metadata are not read.
        this.latitude = json.optDouble("latitude");
        this.longitude = json.optDouble("longitude");
        this.trackingMode = json.optString("trackingMode");
        this.bitplaceId = json.optLong("id");
        this.foreignBitplaceId = json.optString("foreignBitplaceID");

        // The timestamp is epoch seconds in string or numeric form: "120" gives a Date at 120,000
        // ms, while 0, negative or unparsable values set datetime to null; a missing key keeps the
        // previous datetime.
        String timestampSecondsStr = json.optString("utc_timestamp_seconds");
        if (timestampSecondsStr.length() > 0) {
            try {
                final long timestampSeconds = Long.parseLong(timestampSecondsStr);
                this.datetime = timestampSeconds > 0 ? new Date(TimeUnit.SECONDS.toMillis(timestampSeconds)) : null;
            } catch (NumberFormatException ex) {
                this.datetime = null;
            }
        }
        // An unknown or missing name makes valueOf throw (an empty string matches no constant),
        // and eventType becomes null instead of the parse failing.
        try {
            String eventTypeStr = json.optString("eventType");
            this.eventType = Enum.valueOf(EventType.class, eventTypeStr);
        } catch (Exception ex) {
            this.eventType = null;
        }
    }

    public void toJSONObject(JSONObject outJson) throws JSONException {
        // eventType must be set, since name() is called on it.
        outJson.putOpt("eventType", this.getEventType().name());
        // The id is written as a string, which optLong in fromJSONObject parses back.
        outJson.putOpt("id", String.valueOf(this.getBitplaceId()));
        outJson.putOpt("trackingMode", this.getTrackingMode());
        outJson.putOpt("latitude", String.valueOf(this.getLatitude()));
        outJson.putOpt("longitude", String.valueOf(this.getLongitude()));
        // Time is truncated to whole seconds, e.g. 1,500 ms becomes "1".
        if (this.getDatetime() != null) {
            outJson.putOpt("utc_timestamp_seconds", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(this.getDatetime().getTime())));
        }
        String foreignBitplaceId = this.getForeignBitplaceId();
        // The literal text "null" is treated as an absent foreign id and leaves the key out.
        if (!foreignBitplaceId.equals("null")) {
            outJson.putOpt("foreignBitplaceID", foreignBitplaceId);
        }

        // Metadata entries are written as top-level keys.
        for (String metadataKey : this.metadata.keySet()) {
            // A metadata key that equals a field key such as "id" replaces that field's value,
            // since it is written last.
            outJson.putOpt(metadataKey, this.metadata.get(metadataKey));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the parcel constructor; metadata is not written, so an event read back
        // has the empty default map.
        dest.writeSerializable(this.eventType);
        dest.writeLong(this.bitplaceId);
        dest.writeString(this.foreignBitplaceId);
        dest.writeString(this.trackingMode);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.bitplaceName);
        // -1 stands for no datetime; the reader treats any negative value as absent, so times
        // before the epoch also come back as null.
        dest.writeLong(this.datetime != null ? this.datetime.getTime() : -1);
    }

    private BitplaceEvent(Parcel in) {
        // Reads in the same order as writeToParcel; a null event type written through
        // writeSerializable reads back as null.
        this.eventType = (EventType) in.readSerializable();
        this.bitplaceId = in.readLong();
        this.foreignBitplaceId = in.readString();
        this.trackingMode = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.bitplaceName = in.readString();
        final long datetimeMillis = in.readLong();
        if (datetimeMillis >= 0) {
            this.datetime = new Date(datetimeMillis);
        }
    }

    /**
     * Rebuilds events through the private parcel constructor.
     */
    public static final Creator<BitplaceEvent> CREATOR = new Creator<BitplaceEvent>() {
        @Override
        public BitplaceEvent createFromParcel(Parcel source) {
            return new BitplaceEvent(source);
        }

        @Override
        public BitplaceEvent[] newArray(int size) {
            return new BitplaceEvent[size];
        }
    };
}
