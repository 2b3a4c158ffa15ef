/*
 * Builds a POST to bm/createBitplace whose JSON body starts as the object from
 * requestDataWithSessionAccessToken, with the bitplace's own fields written into it by
 * toJSONObject. The target bitplace can be replaced through setBitplaceToCreate at any point
 * before the body is generated. The response instance made in the constructor reads back the new
 * id.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.Bitplace;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateBitplaceRequest extends BackendRequest {
    protected CreateBitplaceResponse correspondingResponse;
    protected Bitplace bitplace;

    public CreateBitplaceRequest(String baseUrlString, Bitplace bitplaceToCreate){
        super(baseUrlString);
        correspondingResponse = new CreateBitplaceResponse();
        setBitplaceToCreate(bitplaceToCreate);
    }

    @Override
    protected String getEndPointPath() {
        return "bm/createBitplace";
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        final JSONObject data = requestDataWithSessionAccessToken();
        bitplace.toJSONObject(data);
        return data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CreateBitplaceResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    public void setBitplaceToCreate(Bitplace bitplace){
        this.bitplace = bitplace;
    }
}
