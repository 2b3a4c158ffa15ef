/*
 * Posts to "mes/setInboxStatus" in one of three modes, each built by a static factory: change one
 * message's status, clear the inbox, or mark all as read. The private constructors set every
 * field, and a field a mode doesn't use holds 0, null or false. generateRequestData writes only
 * the keys whose fields are set, so the mode decides the body. The reply is read as a plain
 * BackendResponse.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.PelvatixMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A backend request for changing the status of pelvatix messages.
 * Use the {@linkplain #requestForOneMessage(String, long, com.pelvatix.sdk.android.datatypes.PelvatixMessage.MessageStatus)}
 * factory method to change the status of only one message, or {@linkplain #clearInboxRequest(String)} to
 * clear the inbox (remove all messages from the inbox).
 */
public class SetInboxStatusRequest extends BackendRequest {

    /**
     * 0 means no message, so requestForOneMessage with id 0 sends no "messageId" key.
     */
    private final long messageId;
    private final PelvatixMessage.MessageStatus status;
    private final boolean clearInbox;
    private final boolean readAll;

    private BackendResponse response = new BackendResponse();

    private SetInboxStatusRequest(String backendBaseUrlString, long messageId, PelvatixMessage.MessageStatus status) {
        super(backendBaseUrlString);
        this.messageId = messageId;
        this.status = status;
        this.clearInbox = false;
        this.readAll = false;
    }


    /**
     * clearInboxRequest and markAllReadRequest each set exactly one flag. Here messageId is 0 and
     * status is null, so neither per-message key is written.
     */
    private SetInboxStatusRequest(String backendBaseUrlString, boolean clearInbox, boolean readAll) {
        super(backendBaseUrlString);
        this.messageId = 0;
        this.status = null;
        this.clearInbox = clearInbox;
        this.readAll = readAll;
    }


    /**
     * A null status is allowed and then sends only the message id.
     */
    public static SetInboxStatusRequest requestForOneMessage(String backendBaseUrlString, long messageId, PelvatixMessage.MessageStatus status) {
        return new SetInboxStatusRequest(backendBaseUrlString, messageId, status);
    }


    public static SetInboxStatusRequest clearInboxRequest(String backendBaseUrlString) {
        return new SetInboxStatusRequest(backendBaseUrlString, true, false);
    }


    public static SetInboxStatusRequest markAllReadRequest(String backendBaseUrlString) {
        return new SetInboxStatusRequest(backendBaseUrlString, false, true);
    }


    @Override
    public Method getMethod() {
        return Method.POST;
    }


    @Override
    protected String getEndPointPath() {
        return "mes/setInboxStatus";
    }


    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject requestData = requestDataWithSessionAccessToken();
        // For example, requestForOneMessage(url, 17, s) gives the token plus "messageId":"17" and
        // "status":s.getJsonValue(), with the id sent as a string.
        if (messageId != 0) {
            requestData.put("messageId", String.valueOf(messageId));
        }
        if (status != null) {
            requestData.put("status", status.getJsonValue());
        }
        if (clearInbox) {
            // Boolean.TRUE.toString() is "true", so each flag is sent as the string "true", not a
            // JSON boolean, and a false flag leaves its key out.
            requestData.put("clearInbox", Boolean.TRUE.toString());
        }
        if (readAll) {
            requestData.put("readAll", Boolean.TRUE.toString());
        }
        return requestData;
    }


    @Override
    public BackendResponse getCorrespondingResponseInstance() {
        return response;
    }

}
