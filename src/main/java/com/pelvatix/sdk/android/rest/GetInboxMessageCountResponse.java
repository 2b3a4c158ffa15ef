/*
 * Reads the total and unread fields from the body into an InboxMessageCount.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.InboxMessageCount;

import org.json.JSONException;

public class GetInboxMessageCountResponse extends BackendResponse {
    public InboxMessageCount getMessageCount() {
        try {
            int totalMessages = getParsedBodyData().getInt("total");
            int unreadMessages = getParsedBodyData().getInt("unread");
            return new InboxMessageCount(totalMessages, unreadMessages);
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        // Both counts are -1 when either field is missing or unreadable, so a partial body is
        // never reported as a half-valid count.
        return new InboxMessageCount(-1, -1);
    }
}
