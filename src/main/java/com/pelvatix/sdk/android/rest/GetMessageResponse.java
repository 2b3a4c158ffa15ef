/*
 * Parses the inboxMessage object of the body through PelvatixMessage.messageFromJSONObject.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.PelvatixMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageResponse extends BackendResponse {

    public PelvatixMessage getMessage(){
        try {
            // Any JSONException from reading inboxMessage or from messageFromJSONObject is logged
            // by the catch below.
            JSONObject messageData = getParsedBodyData().getJSONObject("inboxMessage");
            return PelvatixMessage.messageFromJSONObject(messageData);
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        // On a parse failure an empty PelvatixMessage is returned, never null.
        return new PelvatixMessage();
    }

}
