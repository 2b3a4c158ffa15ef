/*
 * Models a geographic place: a centre, a radius compared against Location.distanceTo and so in
 * metres, descriptive strings, a UTC offset in milliseconds, an image id and tag ids. It converts
 * to and from JSON, where several fields accept either of two key names on input but are written
 * under the first. It also converts to and from Android parcels field by field, in a fixed order
 * that BeaconBitplace extends. Equality and hashing rest only on the id.
 */
package com.pelvatix.sdk.android.datatypes;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvatix.sdk.android.LocationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bitplace implements Parcelable {
    private long id;
    /**
     * Empty-string defaults mean a freshly constructed place has no null text fields until a
     * setter or parcel read stores one.
     */
    private String name = "";
    private String description = "";
    private String address = "";
    private String foreignId = "";
    private String userAgentContext = "";
    private double longitude, latitude;
    private double radius;
    private String url = "";
    private String status = "";
    private int utcOffset = 0;
    private long imageId;
    /**
     * Not in JSON, parcels or toString, so it is lost on those round trips and is only set through
     * its setter.
     */
    private String retrievedDetailLevel;
    /**
     * May be null; getTagIds hides that behind an empty array.
     */
    private long[] tagIds;

    public static final String ID = "id";
    /**
     * Each key pair lists the prefixed name first: fromJSONObject takes whichever is present,
     * preferring the first, and toJSONObject always writes the first.
     */
    private static final String[] nameKeys = {"bitplaceName", "name"};
    private static final String[] descriptionKeys = {"bitplaceDescription", "description"};
    private static final String[] addressKeys = {"bitplaceAddress", "address"};
    private static final String[] foreignIdKeys = {"bitplaceForeignId", "foreignId"};
    private static final String[] urlKeys = {"bitplaceUrl", "url"};
    private static final String[] imageIdKeys = {"bitplaceImageId", "imageId"};

    public Bitplace() {
        // getRawOffset gives milliseconds and excludes daylight saving, e.g. 3,600,000 for a zone
        // one hour east of UTC; JSON parsing and parcel reading replace it.
        utcOffset = Calendar.getInstance(Locale.getDefault()).getTimeZone().getRawOffset();
    }

    public long getId() {
        return id;
    }

    public Bitplace setId(long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Bitplace setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Bitplace setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public Bitplace setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getForeignId() {
        return foreignId;
    }

    public Bitplace setForeignId(String foreignId) {
        this.foreignId = foreignId;
        return this;
    }

    public String getUserAgentContext() {
        return userAgentContext;
    }

    public Bitplace setUserAgentContext(String userAgentContext) {
        this.userAgentContext = userAgentContext;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public Bitplace setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public Bitplace setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getRadius() {
        return radius;
    }

    public Bitplace setRadius(double radius) {
        this.radius = radius;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Bitplace setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Bitplace setStatus(String status) {
        this.status = status;
        return this;
    }

    public int getUtcOffset() { return utcOffset;}

    public void setUtcOffset(int utcOffset) { this.utcOffset = utcOffset; }

    public long getImageId() {
        return imageId;
    }

    public Bitplace setImageId(long imageId) {
        this.imageId = imageId;
        return this;
    }

    public long[] getTagIds() {
        // A null field becomes a fresh empty array; a non-null one is returned itself, so a
        // caller's edits change this place.
        return tagIds != null ? tagIds : new long[0];
    }

    public Bitplace setTagIds(long[] tagIds) {
        this.tagIds = tagIds;
        return this;
    }

    public boolean isLocationInside(Location loc) {
        float distanceToCenter = distanceToCenter(loc);
        // Strictly less than, so a point exactly on the edge is outside: radius 100 and distance
        // 100.0 gives false. A NaN radius makes every point outside.
        return distanceToCenter < radius;
    }

    public float distanceToCenter(Location loc) {
        // Distance in metres from loc to the centre; loc must be non-null.
        Location bitplaceLocation = LocationUtils.makeLocation(latitude, longitude);
        return loc.distanceTo(bitplaceLocation);
    }

    public String getRetrievedDetailLevel() {
        return retrievedDetailLevel;
    }

    public Bitplace setRetrievedDetailLevel(final String retrievedDetailLevel) {
        this.retrievedDetailLevel = retrievedDetailLevel;
        return this;
    }
    
    @Override
    public String toString() {
        return String.format("Bitplace [id=%s, name=%s, description=%s, address=%s, foreignId=%s, userAgentContext=%s, longitude=%s, latitude=%s, radius=%s, url=%s, status=%s, utcOffset=%s, imageId=%s]", id, name, description, address, foreignId, userAgentContext, longitude, latitude, radius, url, status, utcOffset, imageId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing runtime classes makes a Bitplace and a BeaconBitplace with the same id
        // unequal.
        if (o == null || getClass() != o.getClass()) return false;

        Bitplace bitplace = (Bitplace) o;

        if (id != bitplace.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same value Long.hashCode gives, and uses
        // only the id, as equals does.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Returns the first of the given keys present in the JSON object, or a placeholder key if none is.
     */
    private static String findMatchingKey(String[] keys, JSONObject jsonBp) {
        for (String key : keys) {
            if (jsonBp.has(key)) {
                return key;
            }
        }
        return "NO_KEY_MATCH";
    }

    /**
     * Read bitplace data from a {@link org.json.JSONObject}.
     */
    public void fromJSONObject(JSONObject bpJSON) throws JSONException {
        // optLong gives 0 when id is missing or not numeric.
        setId(bpJSON.optLong("id"));
        // When neither key is present the placeholder key is looked up instead, which normally
        // misses, so optString gives an empty string.
        setName(bpJSON.optString(findMatchingKey(nameKeys, bpJSON)));
        setDescription(bpJSON.optString(findMatchingKey(descriptionKeys, bpJSON)));
        setAddress(bpJSON.optString(findMatchingKey(addressKeys, bpJSON)));
        setForeignId(bpJSON.optString(findMatchingKey(foreignIdKeys, bpJSON)));
        setUserAgentContext(bpJSON.optString("bitplaceUserAgentContext"));
        // optDouble gives NaN for a missing latitude, longitude or radius.
        setLatitude(bpJSON.optDouble("latitude"));
        setLongitude(bpJSON.optDouble("longitude"));
        setRadius(bpJSON.optDouble("radius"));
        setUrl(bpJSON.optString(findMatchingKey(urlKeys, bpJSON)));
        setStatus(bpJSON.optString("bitplaceStatus"));
        // gmt is whole hours, turned into milliseconds: gmt 2 gives 7,200,000, and a missing gmt
        // gives 0.
        setUtcOffset(bpJSON.optInt("gmt") * 3600 * 1000);
        setImageId(bpJSON.optLong(findMatchingKey(imageIdKeys, bpJSON)));
        // Tags arrive as objects and only each tag's id is kept, in array order; without a tags
        // array the ids become an empty array rather than null.
        JSONArray jsonTags = bpJSON.optJSONArray("tags");
        if (jsonTags != null) {
            final int tagsNr = jsonTags.length();
            long[] tagIdsToSet = new long[tagsNr];
            for (int i = 0; i < tagsNr; i++) {
                Tag tag = Tag.tagFromJSONObject(jsonTags.getJSONObject(i));
                tagIdsToSet[i] = tag.getId();
            }
            setTagIds(tagIdsToSet);
        } else {
            setTagIds(new long[0]);
        }
    }

    /**
     * Write bitplace data to a {@link org.json.JSONObject}.
     */
    public void toJSONObject(JSONObject requestData) throws JSONException {
        // putOpt skips null values, so a null string field leaves its key out of the request.
        requestData.putOpt(nameKeys[0], this.getName());
        requestData.putOpt(descriptionKeys[0], this.getDescription());
        requestData.putOpt(addressKeys[0], this.getAddress());
        requestData.putOpt(foreignIdKeys[0], this.getForeignId());
        requestData.putOpt("bitplaceUserAgentContext", this.getUserAgentContext());
        // Coordinates, radius and gmt are written as strings, while imageId and tag ids are
        // written as numbers.
        requestData.putOpt("latitude", String.valueOf(this.getLatitude()));
        requestData.putOpt("longitude", String.valueOf(this.getLongitude()));
        requestData.putOpt("radius", String.valueOf(this.getRadius()));
        requestData.putOpt(urlKeys[0], this.getUrl());
        requestData.putOpt("bitplaceStatus", this.getStatus());
        // Integer division truncates toward zero: an offset of 19,800,000 ms (5.5 hours) is
        // written as "5", and -12,600,000 ms as "-3".
        requestData.putOpt("gmt", String.valueOf(this.getUtcOffset() / 3600 / 1000));
        requestData.putOpt(imageIdKeys[0], this.getImageId());
        // Tags are written as plain ids and only when at least one exists; otherwise the key is
        // left out.
        if (this.tagIds != null && this.tagIds.length > 0) {
            JSONArray jsonTagIds = new JSONArray();
            for (long tagId : this.tagIds) {
                jsonTagIds.put(tagId);
            }
            requestData.put("tags", jsonTagIds);
        }
    }

    public static Bitplace bitplaceFromJSONObject(JSONObject bpJSON) throws JSONException {
        Bitplace bitplace = new Bitplace();
        bitplace.fromJSONObject(bpJSON);
        return bitplace;
    }

    /**
     * Places are put at consecutive indexes in the collection's iteration order, each through its
     * own class's toJSONObject.
     */
    public static JSONArray serializeToJSONArray(Collection<Bitplace> pelvatix) throws JSONException {
        JSONArray array = new JSONArray();
        int index = 0;
        for (Bitplace bp : pelvatix) {
            JSONObject obj = new JSONObject();
            bp.toJSONObject(obj);
            array.put(index++, obj);
        }
        return array;
    }

    /**
     * Builds base instances only, so beacon keys in the input are ignored.
     */
    public static List<Bitplace> geoPelvatixFromJSONArray(JSONArray jsonBps) throws JSONException {
        final int placesCount = jsonBps.length();
        List<Bitplace> output = new ArrayList<>(placesCount);
        for (int i = 0; i < placesCount; i++) {
            Bitplace geoPlace = new Bitplace();
            geoPlace.fromJSONObject(jsonBps.getJSONObject(i));
            output.add(geoPlace);
        }
        return output;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match readFromParcel field for field; imageId follows tagIds in both.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.address);
        dest.writeString(this.foreignId);
        dest.writeString(this.userAgentContext);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.radius);
        dest.writeString(this.url);
        dest.writeString(this.status);
        dest.writeInt(this.utcOffset);
        // writeLongArray marks a null array, which createLongArray reads back as null, so a
        // missing tag list stays null across the parcel.
        dest.writeLongArray(this.tagIds);
        dest.writeLong(this.imageId);
    }

    /**
     * Used only through CREATOR; subclasses use the public default constructor and call
     * readFromParcel themselves.
     */
    private Bitplace(Parcel in) {
        super();
        readFromParcel(in);
    }

    /**
     * Protected so subclasses read the base fields before their own. Overwrites utcOffset, which
     * the default constructor has already set when this runs from BeaconBitplace(Parcel).
     */
    protected void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.address = in.readString();
        this.foreignId = in.readString();
        this.userAgentContext = in.readString();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.radius = in.readDouble();
        this.url = in.readString();
        this.status = in.readString();
        this.utcOffset = in.readInt();
        this.tagIds = in.createLongArray();
        this.imageId = in.readLong();
    }

    /**
     * Always rebuilds a base instance; parcels written by BeaconBitplace carry extra fields after
     * the base ones and need that class's creator.
     */
    public static final Parcelable.Creator<Bitplace> CREATOR = new Parcelable.Creator<Bitplace>() {
        @Override
        public Bitplace createFromParcel(Parcel source) {
            return new Bitplace(source);
        }

        @Override
        public Bitplace[] newArray(int size) {
            return new Bitplace[size];
        }
    };
}
