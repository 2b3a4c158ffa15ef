/*
 * Parses the inboxMessages array into PelvatixMessage objects, keeping list order and applying the
 * filter chosen on the request. With OMIT_HIDDEN_MESSAGES, messages whose visibility is Hidden are
 * dropped; any other filter keeps every message. A JSON error anywhere discards the messages
 * parsed so far and returns an empty list.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.MessageFilterOptions;
import com.pelvatix.sdk.android.datatypes.PelvatixMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInboxResponse extends BackendResponse {
    /**
     * Never null, because setFilterOptions maps null to DEFAULT; this keeps the switch below from
     * throwing on a null enum.
     */
    private MessageFilterOptions filterOptions = MessageFilterOptions.DEFAULT;

    final void setFilterOptions(MessageFilterOptions filterOptions) {
        if (filterOptions != null) {
            this.filterOptions = filterOptions;
        } else {
            this.filterOptions = MessageFilterOptions.DEFAULT;
        }
    }

    public ArrayList<PelvatixMessage> getMessages(){
        try {
            JSONArray messagesData = getParsedBodyData().getJSONArray("inboxMessages");
            int messageCount = messagesData.length();
            // Sized to the array length, which is an upper bound once hidden messages are skipped.
            ArrayList<PelvatixMessage> messages = new ArrayList<PelvatixMessage>(messageCount);

            for(int i = 0; i < messageCount; ++i){
                JSONObject messageData = messagesData.getJSONObject(i);

                PelvatixMessage message = PelvatixMessage.messageFromJSONObject(messageData);

                boolean includeMessage = true;
                switch (filterOptions) {
                case OMIT_HIDDEN_MESSAGES:
                        includeMessage = message.getVisibility() != PelvatixMessage.MessageVisibility.Hidden;
                    break;
                }

                if (includeMessage) {
                messages.add(message);
                }
            }

            return messages;
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        return new ArrayList<PelvatixMessage>(0);
    }
}
