/*
 * Parses the "tagList" array of the body into Tag objects through Tag.parseTagsFromJSONArray. Any
 * JSON error is logged and an empty list is returned.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTagsByTagTypeResponse extends BackendResponse {

    public ArrayList<Tag> getReturnedTags() {
        try {
            JSONArray returnedTagsJSONArray = getParsedBodyData().getJSONArray("tagList");
            return Tag.parseTagsFromJSONArray(returnedTagsJSONArray);
        } catch (JSONException e) {
            logJSONParsingError(e);
            return new ArrayList<Tag>(0);
        }
    }

}
