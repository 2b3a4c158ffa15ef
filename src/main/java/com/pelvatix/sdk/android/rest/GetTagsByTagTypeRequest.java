/*
 * Requests the tags of one tag type by POST to "bm/getTagsByTagType". The constructor sets the
 * type id, and setTagTypeId can change it until the body is built.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTagsByTagTypeRequest extends BackendRequest {

    public static final String TAG_TYPE_ID = "id";
    protected long tagTypeId;
    protected GetTagsByTagTypeResponse correspondingResponse = new GetTagsByTagTypeResponse();


    public GetTagsByTagTypeRequest(String backendBaseUrlString, long tagTypeId) {
        super(backendBaseUrlString);
        setTagTypeId(tagTypeId);
    }


    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "bm/getTagsByTagType";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject requestData = requestDataWithSessionAccessToken();
        // The id is sent as a decimal string, so 42 becomes "42". String.valueOf never returns
        // null, so the key is always written, even for 0.
        requestData.putOpt(TAG_TYPE_ID, String.valueOf(tagTypeId));
        return requestData;
    }

    @Override
    public GetTagsByTagTypeResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    public void setTagTypeId(long newTagTypeId) {
        tagTypeId = newTagTypeId;
    }

}
