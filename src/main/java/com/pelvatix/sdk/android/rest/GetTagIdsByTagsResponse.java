/*
 * Copies the "tagIdsList" array of the parsed body into a long array in the same order. Any JSON
 * error is logged and gives an empty array, which looks the same as a reply with no matches.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTagIdsByTagsResponse extends BackendResponse {

    public long[] getReturnedTagIds() {
        try {
            JSONArray tagIdsJson = getParsedBodyData().getJSONArray("tagIdsList");
            long[] tagIds = new long[tagIdsJson.length()];
            for (int i = 0, len = tagIds.length; i < len; i++) {
                tagIds[i] = tagIdsJson.getLong(i);
            }
            return tagIds;
        } catch (JSONException e) {
            logJSONParsingError(e);
            return new long[0];
        }
    }

}
