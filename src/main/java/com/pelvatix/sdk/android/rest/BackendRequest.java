/*
 * Base for backend HTTP requests. The URL is built from the base URL, the endpoint path and
 * optional encoded query parameters, and a JSON body is built by wrapping each subclass's request
 * data under a "data" key. The body is built lazily and cached. The setters for instance ID,
 * release ID and session token clear that cache so the next getBody rebuilds it. Subclasses choose
 * the method, path, query parameters, body data and the response object that the executing
 * operation fills in.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public abstract class BackendRequest {

    // BODY KEYS
    protected static final String SESSION_ACCESS_TOKEN_KEY = "sessionAccessToken";
    protected static final String BODY_DATA_KEY = "data";
    protected static final String UA_INSTANCE_ID_KEY = "uaInstanceID";
    protected static final String UA_RELEASE_ID_KEY = "uaReleaseID";
    protected static final String SDK_CUSTOMER_ID_KEY = "customerID";
    protected static final String SDK_CUSTOMER_SECRET_KEY = "customerSecret";
    protected static final String GCM_REGISTRATION_ID_KEY = "deviceToken";

    private static final Logger logger = DiagnosticsManager.getTextLogger(BackendRequest.class);

    public enum Method {
        GET, POST
    }

    private final String baseURL;

    // Multiplex fields - if any of these change, "body" also has to be updated
    private String uaInstanceId;
    private String uaReleaseId;
    private String sessionAccessToken;

    // Lazily generated when the getter is called
    private String body;

    protected BackendRequest(final String baseURLString) {
        this.baseURL = baseURLString;
    }

    protected String getBaseURL() {
        return baseURL;
    }

    /**
     * Returns null after logging if the concatenated string is not a valid URL, so callers get no
     * exception from here.
     */
    public URL getURL() {

        URL url = null;

        try {
            url = new URL(buildURLString());
        } catch(final MalformedURLException e) {
            logger.error("MalformedURLException when generating URL", e);
        }

        return url;

    }

    /**
     * No separator is inserted between the parts, so the base URL must supply any slash that the
     * endpoint path lacks.
     */
    private String buildURLString() {
        return getBaseURL() + getEndPointPath() + getEncodedQueryString();
    }

    public abstract Method getMethod();

    protected abstract String getEndPointPath();

    /**
     * Returning null means no query string at all, not even the "?". An empty list would still add
     * a lone "?".
     */
    protected List<NameValuePair> getQueryParameters() {
        return null;
    }

    /**
     * Subclasses can return this from getQueryParameters. The token value may be null if no token
     * has been set.
     */
    protected List<NameValuePair> queryParametersWithSessionAccessToken() {
        final List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
        parameters.add(new BasicNameValuePair(SESSION_ACCESS_TOKEN_KEY, this.sessionAccessToken));
        return parameters;
    }

    private String getEncodedQueryString() {

        String encodedQueryString = "";

        final List<NameValuePair> queryParameters = getQueryParameters();

        if(queryParameters != null) {
            // The parameters are form-encoded, so a token "a b" yields "?sessionAccessToken=a+b".
            final String queryString = URLEncodedUtils.format(queryParameters, "UTF-8");
            encodedQueryString = "?" + queryString;
        }

        return encodedQueryString;
    }

    protected boolean hasBody() {
        return getMethod() == Method.POST;
    }

    /**
     * Synchronized together with onRequestDataChanged, so that clearing the cache and rebuilding
     * the body cannot interleave across threads.
     */
    public synchronized String getBody() {

        if(body == null) {
            body = buildBody();
        }

        return body;
    }


    /**
     * If the subclass data throws a JSONException, the error is logged and the body becomes "{}"
     * rather than failing.
     */
    private String buildBody() {
        final JSONObject jsonData  = new JSONObject();

        try {
            jsonData.put(BODY_DATA_KEY, generateRequestData());
        } catch(final JSONException e) {
            logger.error("JSONException when generating body", e);
        }

        return jsonData.toString();
    }

    protected abstract JSONObject generateRequestData() throws JSONException;

    /**
     * putOpt leaves the token key out while the token is null, so the body then has no
     * sessionAccessToken entry.
     */
    protected JSONObject requestDataWithSessionAccessToken() throws JSONException {
        final JSONObject jsonData = new JSONObject();
        jsonData.putOpt(BackendRequest.SESSION_ACCESS_TOKEN_KEY, this.sessionAccessToken);
        return jsonData;
    }

    /**
     * This counts UTF-16 characters, not encoded bytes. For example, "é" counts as 1 here but is 2
     * bytes in UTF-8.
     */
    protected int getBodyLength() {
        return getBody().length();
    }

    public String getContentType() {
        return "application/json;charset=UTF-8";
    }

    public abstract BackendResponse getCorrespondingResponseInstance();

    protected String getUAInstanceId() {
        return uaInstanceId;
    }

    protected void setUAInstanceId(final String id) {
        this.uaInstanceId = id;
        onRequestDataChanged();
    }

    /**
     * Package-private so that the operation in this package can read the release and token values,
     * for example to set the session token header.
     */
    final String getUAReleaseId() {
        return uaReleaseId;
    }

    protected void setUAReleaseId(final String uaReleaseId) {
        this.uaReleaseId = uaReleaseId;
        onRequestDataChanged();
    }

    final String getSessionAccessToken() {
        return sessionAccessToken;
    }

    public final void setSessionAccessToken(final String sessionAccessToken) {
        this.sessionAccessToken = sessionAccessToken;
        onRequestDataChanged();
    }

    // This method has to be called whenever any of the data on which the body
    // depends is changed (the three setters above do so), so that the body
    // is regenerated on the next call to getBody().
    protected synchronized void onRequestDataChanged() {
        body = null;
    }

    public Map<String, String> getExtraHeaders() {
        return new HashMap<String, String>(0);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("BackendRequest{");
        builder.append("URL='").append(buildURLString());
        // This prints the cached field directly, so it shows null until getBody has run, or after
        // a setter has cleared the cache.
        builder.append(", body='").append(body).append('\'');
        builder.append('}');
        return builder.toString();
    }

    /*
    * Takes the string representation of the body of a request and
    * returns the sessionAccessToken included in it. Throws a
    * JSONException if the body does not contain it.
    *
    * Note: This assumes a particular body structure!
    * */
    public static String extractSessionAccessTokenFromRequestBody(final String requestBody) throws JSONException {
        // Throws a JSONException if the text is not JSON, or if it lacks the "data" object or the
        // token string inside it, as laid out by buildBody and requestDataWithSessionAccessToken.
        final JSONObject contentDataJSON = new JSONObject(requestBody);
        return contentDataJSON.getJSONObject(BODY_DATA_KEY).getString(SESSION_ACCESS_TOKEN_KEY);
    }

}
