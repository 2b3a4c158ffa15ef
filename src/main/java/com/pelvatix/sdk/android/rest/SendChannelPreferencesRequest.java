/*
 * Sends the user's channel choice, and the selection preference decides both the endpoint and
 * whether a list of ids is attached.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.ChannelPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendChannelPreferencesRequest extends BackendRequest {

    private final ChannelPreferences channelPreferences;

    protected SendChannelPreferencesResponse correspondingResponse = new SendChannelPreferencesResponse();

    public SendChannelPreferencesRequest(ChannelPreferences channelPreferences, String backendBaseUrlString) {
        super(backendBaseUrlString);
        // Checked here because getEndPointPath and generateRequestData both call into the
        // preferences without a null check.
        if (channelPreferences == null) {
            throw new NullPointerException("channelPreferences must not be null");
        }
        this.channelPreferences = channelPreferences;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        String preferenceName;
        // CIB_ONLY maps to "uam/preferNoChannels" and ALL_CHANNELS to "uam/preferAllChannels". Any
        // other value maps to "uam/preferSelectedChannels", and a null preference throws in the
        // switch.
        switch (channelPreferences.getSelectionPreference()) {
            case CIB_ONLY: {
                preferenceName = "preferNoChannels";
                break;
            }
            case ALL_CHANNELS: {
                preferenceName = "preferAllChannels";
                break;
            }
            default: {
                preferenceName = "preferSelectedChannels";
            }
        }
        return String.format("uam/%s", preferenceName);
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject requestData = requestDataWithSessionAccessToken();

        // Only SELECTED_CHANNELS attaches the ids, under "tagIdes". Every other preference sends
        // only the session token.
        if (channelPreferences.getSelectionPreference() == ChannelPreferences.ChannelSelectionPreference.SELECTED_CHANNELS) {
            requestData.putOpt("tagIdes", new JSONArray(channelPreferences.getSelectedChannelIds()));
        }

        return requestData;

    }

    @Override
    public SendChannelPreferencesResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

}
