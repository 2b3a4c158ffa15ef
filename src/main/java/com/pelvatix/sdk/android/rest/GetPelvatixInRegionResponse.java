/*
 * Specialises the radius response so that both geo and beacon entries come back as Bitplace. Each
 * entry is marked with the detail level from getRetrievedDetailLevel(). The sort comparator treats
 * every pair of entries as equal.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPelvatixInRegionResponse extends PelvatixInRadiusResponse<Bitplace> {

    @Override
    protected Bitplace geoBitplaceFromJSONObject(JSONObject data, String detailLevel) throws JSONException {
        Bitplace bitplace = Bitplace.bitplaceFromJSONObject(data);
        // Every geo bitplace gets the same detail level, taken from getRetrievedDetailLevel().
        bitplace.setRetrievedDetailLevel(getRetrievedDetailLevel());

        return bitplace;
    }

    @Override
    protected Bitplace beaconBitplaceFromJSONObject(JSONObject data, String detailLevel) throws JSONException {
        // Built directly as BeaconBitplace so its own fromJSONObject runs, unlike the factory used
        // for geo pelvatix.
        BeaconBitplace bitplace = new BeaconBitplace();
        bitplace.fromJSONObject(data);
        // Beacon entries are marked the same way as geo entries, so both kinds in one reply carry
        // the same detail level.
        bitplace.setRetrievedDetailLevel(getRetrievedDetailLevel());

        return bitplace;
    }

    @Override
    protected Comparator<Bitplace> getSortComparator() {
        // Keeps the order returned by the backend.
        return new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return 0;
            }
        };
    }
}
