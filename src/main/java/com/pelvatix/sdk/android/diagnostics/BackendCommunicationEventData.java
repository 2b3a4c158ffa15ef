/*
 * Carries the four backend communication fields between a BackendCommunicationEvent, a cursor row,
 * ContentValues for an insert and an event builder. When storing, an adapter calls fromEvent and
 * then toContentValues. When loading, it calls fromCursor and then applyToBuilder. The column
 * names used here must therefore match the detail table's definition exactly.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The request and response data of a BackendCommunicationEvent as the columns request_url,
 * request_text, response_text and response_status_code of a detail table.
 */
final class BackendCommunicationEventData {

    private final String requestURL;
    private final String requestText;
    private final String responseText;
    private final int responseStatusCode;

    private BackendCommunicationEventData(String requestURL, String requestText, String responseText, int responseStatusCode) {
        this.requestURL = requestURL;
        this.requestText = requestText;
        this.responseText = responseText;
        this.responseStatusCode = responseStatusCode;
    }

    static BackendCommunicationEventData fromEvent(BackendCommunicationEvent event) {
        return new BackendCommunicationEventData(event.getRequestURL(), event.getRequestText(), event.getResponseText(), event.getResponseStatusCode());
    }

    /**
     * Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException if the
     * query left out one of the four columns.
     */
    static BackendCommunicationEventData fromCursor(Cursor cursor) {
        return new BackendCommunicationEventData(
                cursor.getString(cursor.getColumnIndexOrThrow("request_url")),
                cursor.getString(cursor.getColumnIndexOrThrow("request_text")),
                cursor.getString(cursor.getColumnIndexOrThrow("response_text")),
                cursor.getInt(cursor.getColumnIndexOrThrow("response_status_code")));
    }

    /**
     * Adds to the caller's values instead of creating new ones, so the event_id and any other
     * detail columns can go into the same object.
     */
    void toContentValues(ContentValues values) {
        values.put("request_url", requestURL);
        values.put("request_text", requestText);
        values.put("response_text", responseText);
        values.put("response_status_code", responseStatusCode);
    }

    void applyToBuilder(BackendCommunicationEvent.Builder builder) {
        builder.setRequestURL(requestURL);
        builder.setRequestText(requestText);
        builder.setResponseText(responseText);
        builder.setResponseStatusCode(responseStatusCode);
    }
}
