/*
 * Builds a POST to um/getImage that asks for one image by id. The id is sent as a decimal string
 * under imageId, added to the object from requestDataWithSessionAccessToken. The matching
 * FetchImageResponse reads the Base64 image text from the reply.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchImageRequest extends BackendRequest {
    protected FetchImageResponse correspondingResponse;
    /**
     * Final, so a given request instance always asks for the same image.
     */
    private final long imageId;

    public FetchImageRequest(String baseURLString, long imageId) {
        super(baseURLString);
        correspondingResponse = new FetchImageResponse();
        this.imageId = imageId;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "um/getImage";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject data = requestDataWithSessionAccessToken();
        data.putOpt("imageId", String.valueOf(imageId));
        return data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public FetchImageResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }
}
