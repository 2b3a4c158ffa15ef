/*
 * Serializes a push-message reception event to JSON by taking the base serializer's object and
 * adding the push message's ID, foreign ID, bitplace ID, bitplace foreign ID and content.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

final class PushMessageReceptionEventSerializer extends LoggableEventJSONSerializer {

    PushMessageReceptionEventSerializer(final PushMessageReceptionEvent event) {
        super(event);
    }

    @Override
    final JSONObject toJsonObject() {

        final JSONObject jsonData = super.toJsonObject();

        final PelvatixPushMessage pushMessage = ((PushMessageReceptionEvent) super.getEvent()).getPushMessage();

        try {
            // putOpt skips any of these values that is null, so absent identifiers leave their
            // keys out instead of writing JSON null.
            jsonData.putOpt("message_id", pushMessage.getMessageId());
            jsonData.putOpt("message_foreign_id", pushMessage.getMessageForeignId());
            jsonData.putOpt("bitplace_id", pushMessage.getBitplaceId());
            jsonData.putOpt("bitplace_foreign_id", pushMessage.getBitplaceForeignId());
            jsonData.putOpt("content", pushMessage.getContent());
        } catch(final JSONException e) {
            logJSONException(e);
        }

        return jsonData;
    }

    @Override
    protected final LoggableEvent getEvent() {
        return super.getEvent();
    }
}
