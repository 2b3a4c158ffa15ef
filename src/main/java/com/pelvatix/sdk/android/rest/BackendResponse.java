/*
 * Holds an HTTP status code and raw response text, and reads fields from the lazily parsed JSON
 * body: the top-level "status", and the "data" object with its token, response status and error
 * list. Success requires a 2xx code and a status other than "ResponseError". Setting a new
 * response string drops the cached parse and calls onResponseChanged, so subclasses can clear
 * their own derived caches. Errors are turned into ResponseError objects, and two specific codes
 * mark a disabled instance.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class BackendResponse {

    private static final Logger logger = DiagnosticsManager.getTextLogger(BackendResponse.class);

    private int httpStatusCode;
    private String responseString;

    private JSONObject parsedBody;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Returns "" in place of null, so parsing a missing response throws a JSONException instead of
     * a NullPointerException.
     */
    public String getResponseString() {

        if(responseString != null) {
            return responseString;
        } else {
            return "";
        }
    }

    /**
     * The parse cache is cleared before subclasses are notified, so their hook already sees the
     * new text when it reparses.
     */
    public void setResponseString(final String responseString) {
        this.responseString = responseString;
        parsedBody = null;
        onResponseChanged();
    }

    protected void onResponseChanged() {
        // nothing to do here
    }

    /**
     * Only a successful parse is cached. Invalid text is parsed again, and throws again, on every
     * call.
     */
    protected synchronized JSONObject getParsedBody() throws JSONException {
        if(parsedBody == null) {
            parsedBody = new JSONObject(getResponseString());
        }
        return parsedBody;
    }

    protected JSONObject getParsedBodyData() throws  JSONException {
        final JSONObject body = getParsedBody();
        return body.getJSONObject("data");
    }

    /**
     * Returns "" when the body is not JSON or has no string "status".
     */
    protected String getStatus() {
        String status = "";
        try {
            final JSONObject body = getParsedBody();
            status = body.getString("status");
        } catch(JSONException e) {
            logJSONParsingError(e);
        }
        return status;
    }

    public String getSessionAccessToken() {

        String token = "";

        try {
            final JSONObject data = getParsedBodyData();
            token = data.getString("sessionAccessToken");
        } catch(final JSONException e) {
            logJSONParsingError(e);
        }

        return token;
    }

    /**
     * Any status other than "ResponseError" counts as success. For example, a 204 reply with an
     * empty body makes getStatus log an error and return "", and the result is still true. Codes
     * outside 200–299 fail before the body is read.
     */
    public boolean isResponseSuccessful() {
        if(httpStatusCode < 200) {
            return false;
        } else if(httpStatusCode >= 300) {
            return false;
        }

        final String status = getStatus();

        if(status == null) {
            return false;
        } else if("ResponseError".equals(status)) {
            return false;
        } else if("ResponseOk".equals(status)) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * This reads "ResponseStatus" inside the "data" object, which is a different field from the
     * top-level "status" used for success.
     */
    protected String getResponseStatus() {
        try {
            final JSONObject jsonData = getParsedBodyData();
            return jsonData.getString("ResponseStatus");
        } catch(final JSONException e) {
            logJSONParsingError(e);
        }
        return "";
    }

    protected void logJSONParsingError(final JSONException e) {
        logger.error("JSONException when parsing response", e);
    }

    /**
     * Any parse failure, including one malformed element, discards the whole list and returns an
     * empty array, never null.
     */
    public ResponseError[] getErrors() {

        ResponseError[] errors;

        try {
            final JSONObject parsedBodyData = getParsedBodyData();
            final JSONArray errorsJSON = parsedBodyData.getJSONArray("ResponseErrorMessage");
            final int errorCount = errorsJSON.length();

            errors = new ResponseError[errorCount];

            for(int i = 0; i < errorCount; i++) {
                errors[i] = new ResponseError(errorsJSON.getJSONObject(i));
            }

        } catch(final JSONException e) {
            logJSONParsingError(e);
            errors = new ResponseError[0];
        }

        return errors;
    }

    /**
     * Error codes are checked only when the response is not successful, so a successful reply
     * never reports an instance error.
     */
    public boolean hasUAInstanceError() {

        if(isResponseSuccessful()) {
            return false;
        }

        final ResponseError[] errors = getErrors();

        boolean hasUAInstanceError = false;

        for(final ResponseError error : errors) {
            if(error.isUAInstanceDisabledError()) {
                hasUAInstanceError = true;
                break;
            }
        }

        return hasUAInstanceError;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BackendResponse{");
        sb.append("httpStatusCode=").append(httpStatusCode);
        sb.append(", responseString='").append(responseString).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /*
    * Represents an error from the Pelvatix SDK backend.
    * */
    public static class ResponseError {

        /**
         * The set of error codes that isUAInstanceDisabledError matches. It is filled once, in the
         * static block below.
         */
        private static final Set<Integer> disabledUAInstanceErrorCodes;

        static {
            final Set<Integer> codes = new HashSet<Integer>();
            codes.add(10010);
            codes.add(10011);
            disabledUAInstanceErrorCodes = codes;
        }

        private int code;
        private String message;
        private String type;

        /**
         * Missing keys become 0 for the code and "" for the message and type, so construction
         * never throws.
         */
        public ResponseError(final JSONObject rawJSON) {
            this.code = rawJSON.optInt("code");
            this.message = rawJSON.optString("message");
            this.type = rawJSON.optString("type");
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getType() {
            return type;
        }

        public boolean isUAInstanceDisabledError() {
            return disabledUAInstanceErrorCodes.contains(getCode());
        }

        @Override
        public String toString() {
            return String.format("ResponseError [code=%s, message=%s, type=%s]", code, this.message, type);
        }
    }
}
