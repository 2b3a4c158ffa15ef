/*
 * Reads the "bitplaceToTagListMap" object from the parsed body and passes it to
 * TagsByPelvatix.responseFromJSONObject, which builds the value returned to the caller. When the
 * body or key can't be read, a new TagsByPelvatix is returned.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.TagsByPelvatix;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTagsByPelvatixResponse extends BackendResponse {

    public static final String BITPLACE_TO_TAGS_MAP = "bitplaceToTagListMap";


    /**
     * A parse failure is logged. The caller gets an empty TagsByPelvatix either way.
     */
    public TagsByPelvatix getReturnedTagsByPelvatix() {
        try {
            JSONObject responseJSON = getParsedBodyData().getJSONObject(BITPLACE_TO_TAGS_MAP);
            return TagsByPelvatix.responseFromJSONObject(responseJSON);
        } catch (JSONException e) {
            logJSONParsingError(e);
            return new TagsByPelvatix();
        }
    }

}
