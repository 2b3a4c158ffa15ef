/*
 * Turns the "tagTypeList" array of the parsed body into TagType objects through
 * TagType.parseTagTypesFromJSONArray. If the body or the key can't be read as JSON, the error is
 * logged and an empty list is returned instead.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.TagType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTagTypesResponse extends BackendResponse {

    public static final String TAG_TYPE_LIST = "tagTypeList";


    public ArrayList<TagType> getReturnedTagTypes() {
        try {
            JSONArray returnedTagTypesJSONArray = getParsedBodyData().getJSONArray(TAG_TYPE_LIST);
            return TagType.parseTagTypesFromJSONArray(returnedTagTypesJSONArray);
        } catch (JSONException e) {
            logJSONParsingError(e);
            return new ArrayList<TagType>(0);
        }
    }

}
