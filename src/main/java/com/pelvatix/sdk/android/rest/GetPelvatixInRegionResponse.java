package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPelvatixInRegionResponse extends PelvatixInRadiusResponse<Bitplace> {

    @Override
    protected Bitplace geoBitplaceFromJSONObject(JSONObject data, String detailLevel) throws JSONException {
        Bitplace b = Bitplace.bitplaceFromJSONObject(data);
        // The level comes from getRetrievedDetailLevel(), not from the detailLevel argument.
        b.setRetrievedDetailLevel(getRetrievedDetailLevel());

        return b;
    }

    @Override
    protected Bitplace beaconBitplaceFromJSONObject(JSONObject data, String detailLevel) throws JSONException {
        // Built directly as BeaconBitplace so its own fromJSONObject runs, unlike the factory used
        // for geo pelvatix.
        BeaconBitplace b = new BeaconBitplace();
        b.fromJSONObject(data);
        b.setRetrievedDetailLevel(getRetrievedDetailLevel());

        return b;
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
