/*
 * Turns the response body into a Bitplace marked with the FULL detail level and given the id
 * handed over by the request.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.Bitplace;

import org.json.JSONException;

public class FetchBitplaceResponse extends BackendResponse {
    private long bitplaceId;

    public void setBitplaceId(long bitplaceId) {
        this.bitplaceId = bitplaceId;
    }

    public Bitplace getBitplace(){
        Bitplace bitplace = new Bitplace();
        try {
            bitplace.fromJSONObject(getParsedBodyData());
            bitplace.setId(bitplaceId);
            bitplace.setRetrievedDetailLevel("FULL");
        } catch (JSONException e) {
            logJSONParsingError(e);
        }
        // On a parse error the Bitplace is still returned, possibly without its id or detail level
        // set, so callers never get null.
        return bitplace;
    }
}
