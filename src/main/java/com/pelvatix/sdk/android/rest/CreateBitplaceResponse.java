/*
 * Reads the id the backend assigned to a newly created bitplace, returning 0 when the id field is
 * missing or cannot be read as a long.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;

public class CreateBitplaceResponse extends BackendResponse {

    public long getCreatedBitplaceId(){
        try {
            return getParsedBodyData().getLong("id");
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        return 0;
    }
}
