/*
 * Reuses CreateBitplaceRequest's body for a bitplace and adds its id, posting to
 * "bm/updateBitplace".
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.Bitplace;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBitplaceRequest extends CreateBitplaceRequest {

    protected UpdateBitplaceResponse correspondingResponse = new UpdateBitplaceResponse();

    public UpdateBitplaceRequest(String backendBaseUrlString, Bitplace bitplaceToUpdate) {
        super(backendBaseUrlString, bitplaceToUpdate);
    }

    @Override
    protected String getEndPointPath() {
        return "bm/updateBitplace";
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        // super builds the same body a create would. "id" is put afterwards, so it replaces any
        // "id" the parent wrote, and an id of 7 is sent as "7".
        JSONObject requestData = super.generateRequestData();
        requestData.putOpt("id", String.valueOf(bitplace.getId()));
        return requestData;
    }

}
