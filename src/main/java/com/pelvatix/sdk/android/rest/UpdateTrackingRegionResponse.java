/*
 * Specializes the in-radius response so each returned entry is an UpdateRegionBitplace wrapping
 * either a plain Bitplace for geo entries or a BeaconBitplace for beacon entries. The two factory
 * hooks each build one entry from its JSON object, and the comparator orders entries by distance.
 * getTrackingRegion packs the geo and beacon lists, together with latitude, longitude and radius,
 * into a TrackingRegion.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTrackingRegionResponse extends PelvatixInRadiusResponse<UpdateRegionBitplace> {

    @Override
    protected UpdateRegionBitplace geoBitplaceFromJSONObject(
            JSONObject currentJSONBitplace,
            String targetDetailLevel
    ) throws JSONException {
        // The wrapped bitplace is created empty, filled by fromJSONObject, and then stamped with
        // this response's retrieved detail level. targetDetailLevel is not used.
        UpdateRegionBitplace bitplace = new UpdateRegionBitplace(new Bitplace());
        bitplace.fromJSONObject(currentJSONBitplace);
        bitplace.getBitplace().setRetrievedDetailLevel(getRetrievedDetailLevel());
        return bitplace;
    }

    @Override
    protected UpdateRegionBitplace beaconBitplaceFromJSONObject(
            JSONObject currentJSONBitplace,
            String targetDetailLevel
    ) throws JSONException {
        // Same steps as the geo hook, but wraps a BeaconBitplace so that beacon-specific fields
        // can be read from the JSON.
        UpdateRegionBitplace bitplace = new UpdateRegionBitplace(new BeaconBitplace());
        bitplace.fromJSONObject(currentJSONBitplace);
        bitplace.getBitplace().setRetrievedDetailLevel(getRetrievedDetailLevel());
        return bitplace;
    }

    @Override
    protected Comparator<UpdateRegionBitplace> getSortComparator() {
        return new Comparator<UpdateRegionBitplace>() {
            @Override
            public int compare(UpdateRegionBitplace lhs, UpdateRegionBitplace rhs) {
                // Sorts nearest first, so distances 5 and 12 give -1 and 5 comes before 12, while
                // equal distances compare as 0 and keep no set order.
                if (lhs.getDistance() == rhs.getDistance()) {
                    return 0;
                } else if (lhs.getDistance() < rhs.getDistance()) {
                    return -1;
                }
                return 1;
            }
        };
    }

    /**
     * A new TrackingRegion is built on each call from the lists and position this response
     * currently holds.
     */
    public TrackingRegion getTrackingRegion() {
        return new TrackingRegion(
                getReturnedGeoPelvatix(),
                getReturnedBeaconPelvatix(),
                getLatitude(),
                getLongitude(),
                getRadius()
        );
    }

}
