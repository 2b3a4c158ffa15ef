/*
 * Turns a TrackingRegion into JSON fields, turns its bitplace lists into JSON arrays, and reads
 * those arrays back into lists. writeRegion adds the centre, the radius and both lists to an
 * object the caller already holds. toJSONArray writes each bitplace through Bitplace.toJSONObject,
 * then adds the fields that method leaves out. fromJSONArray undoes this, so the keys written in
 * one loop and read in the other must stay in step.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON of a tracking region for the events that carry one: centre, radius and both bitplace lists.
 * The bitplace arrays are also the stored form of the lists in the diagnostics database.
 */
final class TrackingRegionEventJSONSerializerHelper {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private TrackingRegionEventJSONSerializerHelper() {
    }

    /**
     * Fills the given object instead of returning a new one, so event serializers can add the
     * region next to their base fields. The region must not be null, since its getters are called
     * directly.
     */
    static void writeRegion(final TrackingRegion region, final JSONObject json) throws JSONException {
        json.put("latitude", region.getLatitude());
        json.put("longitude", region.getLongitude());
        json.put("radius", region.getRadius());
        json.put("geo_pelvatix", toJSONArray(region.getGeoPelvatix()));
        json.put("beacon_pelvatix", toJSONArray(region.getBeaconPelvatix()));
    }

    /**
     * Each bitplace in the keys Bitplace.fromJSONObject reads (numbers as strings, so NaN is
     * allowed), plus what that method leaves out.
     */
    static JSONArray toJSONArray(final List<UpdateRegionBitplace> pelvatix) throws JSONException {
        final JSONArray array = new JSONArray();
        for (final UpdateRegionBitplace regionBitplace : pelvatix) {
            final Bitplace bitplace = regionBitplace.getBitplace();
            final JSONObject json = new JSONObject();
            bitplace.toJSONObject(json);
            json.put(Bitplace.ID, bitplace.getId());
            // JSONObject.put rejects a NaN double, so the distance goes in as text: NaN is stored
            // as "NaN" and 12.5 as "12.5".
            json.put(UpdateRegionBitplace.DISTANCE, String.valueOf(regionBitplace.getDistance()));
            json.put("utc_offset", bitplace.getUtcOffset());
            // putOpt skips null, so an unset level leaves no key, and fromJSONArray turns the
            // missing key back into null.
            json.putOpt("retrieved_detail_level", bitplace.getRetrievedDetailLevel());
            // Only BeaconBitplace instances get uuid, major and minor, and each is left out when
            // null.
            if (bitplace instanceof BeaconBitplace) {
                final BeaconBitplace beacon = (BeaconBitplace) bitplace;
                json.putOpt("uuid", beacon.getProximityUUID());
                json.putOpt("major", beacon.getMajor());
                json.putOpt("minor", beacon.getMinor());
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Reads back what toJSONArray wrote, as BeaconBitplaces when beacons is true.
     */
    static List<UpdateRegionBitplace> fromJSONArray(final JSONArray array, final boolean beacons) throws JSONException {
        final List<UpdateRegionBitplace> pelvatix = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.getJSONObject(i);
            // Tags are written as plain ids, which Bitplace.fromJSONObject does not read.
            final JSONArray tagIds = (JSONArray) json.remove("tags");
            // The stored array carries no type, so the caller's flag picks the class: true for the
            // beacon_pelvatix array, false for geo_pelvatix. The remove above also takes "tags"
            // out of the caller's JSON object for good.
            final UpdateRegionBitplace regionBitplace = new UpdateRegionBitplace(beacons ? new BeaconBitplace() : new Bitplace());
            regionBitplace.fromJSONObject(json);
            final Bitplace bitplace = regionBitplace.getBitplace();
            // A missing "tags" key gives an empty array rather than null. For example, [11, 13]
            // gives {11, 13}.
            final long[] ids = new long[tagIds == null ? 0 : tagIds.length()];
            for (int t = 0; t < ids.length; t++) {
                ids[t] = tagIds.getLong(t);
            }
            bitplace.setTagIds(ids);
            // getInt throws JSONException when utc_offset is missing. toJSONArray always writes
            // it.
            bitplace.setUtcOffset(json.getInt("utc_offset"));
            bitplace.setRetrievedDetailLevel(json.optString("retrieved_detail_level", null));
            pelvatix.add(regionBitplace);
        }
        return pelvatix;
    }
}
