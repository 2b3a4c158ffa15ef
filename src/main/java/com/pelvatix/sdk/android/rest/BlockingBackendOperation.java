/*
 * Runs one BackendRequest synchronously over a new Android HTTP client. It builds a GET or a POST
 * with a UTF-8 JSON entity, adds content type, SDK build, release ID, session token and any extra
 * headers, and fills the request's own response object with the status code and body text. An
 * IOException is stored instead of thrown. isSuccessful and getLastError then report on the most
 * recent execute, and a failure is logged with the first parsed backend error when there is no
 * IOException.
 */
package com.pelvatix.sdk.android.rest;

import android.net.http.AndroidHttpClient;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;

public class BlockingBackendOperation {

    private static final Logger logger = DiagnosticsManager.getTextLogger(BlockingBackendOperation.class);

    /**
     * Holds only IOExceptions from the last execute. It is reset at the start of each call.
     */
    private IOException lastIOException;
    private BackendResponse response;
    private String userAgent;
    private long sdkBuildNumber;
    private String uaReleaseId;

    protected BlockingBackendOperation(final String userAgent, final long sdkBuildNumber, final String uaReleaseId) {
        this.userAgent = userAgent;
        this.sdkBuildNumber = sdkBuildNumber;
        this.uaReleaseId = uaReleaseId;
    }

    public Exception getLastError() {
        return lastIOException;
    }

    public BackendResponse getResponse() {
        return response;
    }

    public BackendResponse execute(final BackendRequest backendRequest) {

        // Clearing this first keeps a failure from an earlier call from marking this call as
        // failed.
        lastIOException = null;
        // The response instance comes from the request and is returned even when the call fails.
        // It may then keep values from an earlier execute of the same request.
        response = backendRequest.getCorrespondingResponseInstance();

        HttpUriRequest httpRequest = null;

        // Any method other than GET, currently only POST, goes through the POST branch with a
        // body.
        switch(backendRequest.getMethod()) {
            case GET:
                httpRequest = new HttpGet(backendRequest.getURL().toString());
                break;

            case POST:
            default:
                final HttpPost httpPost = new HttpPost(backendRequest.getURL().toString());
                httpPost.setEntity(makeHttpEntity(backendRequest));
                httpRequest = httpPost;
                break;
        }

        httpRequest.addHeader(Header.CONTENT_TYPE.getKey(), backendRequest.getContentType());

        // Add SDK version to every request
        httpRequest.addHeader(Header.SDK_VERSION.getKey(), String.valueOf(this.sdkBuildNumber));

        // Add UA release ID to every request
        httpRequest.addHeader(Header.UA_RELEASE.getKey(), this.uaReleaseId);

        // Add session access token, or an empty value if there is none
        final String sessionAccessToken = backendRequest.getSessionAccessToken();
        // The header is always sent. Without a token its value is an empty string rather than
        // being left out.
        httpRequest.addHeader(Header.SESSION_ACCESS_TOKEN.getKey(), (sessionAccessToken != null ? sessionAccessToken : ""));

        final Map<String, String> headers = backendRequest.getExtraHeaders();
        // Extra headers are added after the fixed ones. addHeader appends, so a key that repeats a
        // fixed header sends both values.
        for(final String key : headers.keySet()) {
            httpRequest.addHeader(key, headers.get(key));
        }

        // A new client is created for each call and closed in the finally block, even when execute
        // throws.
        final AndroidHttpClient httpClient = createHttpClient(userAgent);

        logger.debug("Executing request: " + backendRequest.toString());

        final long start = System.nanoTime();

        try {
            final HttpResponse httpResponse = httpClient.execute(httpRequest);

            final long end = System.nanoTime();

            response.setHttpStatusCode(httpResponse.getStatusLine().getStatusCode());

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(outputStream);
            // toString() on the stream decodes with the platform default charset, not the
            // request's UTF-8.
            final String responseString = outputStream.toString();
            response.setResponseString(responseString);

            // Elapsed nanoseconds are divided by 1,000,000, so 12,345,678 ns logs as "12.35 ms".
            logger.debug(String.format("Request completed in %.2f ms. Response: %s", (end - start) / 1000000.0, this.response.toString()));

        } catch(final IOException e) {
            this.lastIOException = e;
        } finally {
            httpClient.close();
        }

        // The logged error is chosen in this order: the IOException, then the first parsed backend
        // error, then a placeholder text.
        if(!isSuccessful()) {
            // Log error if any
            Object error = getLastError();

            if(error == null) {
                final BackendResponse.ResponseError[] errors = getResponse().getErrors();
                if(errors != null && errors.length > 0) {
                    error = errors[0];
                }
            }

            if(error == null) {
                error = "[no parsed errors]";
            }

            logger.error("Backend Operation Error: " + error);
        }

        return response;
    }

    private static HttpEntity makeHttpEntity(final BackendRequest request) {

        StringEntity entity = null;

        try {
            entity = new StringEntity(request.getBody(), "UTF-8");
        } catch(final UnsupportedCharsetException e) {
            logger.error("makeHttpEntity throws UnsupportedCharsetException", e);
        }

        return entity;
    }

    private synchronized AndroidHttpClient createHttpClient(final String userAgent) {
        return AndroidHttpClient.newInstance(userAgent);
    }

    /**
     * Reports on the most recent execute: it fails on a stored IOException, and otherwise defers
     * to the response's own success check.
     */
    public boolean isSuccessful() {
        boolean error = false;

        if(getLastError() != null) {
            error = true;
        } else {
            if(!getResponse().isResponseSuccessful()) {
                error = true;
            }
        }

        return !error;
    }

    /**
     * Creation goes through an instance method, so a subclass of the factory can supply different
     * operations.
     */
    public static class Factory {

        public BlockingBackendOperation makeBlockingBackendOperation(final String userAgent, final long sdkBuildNumber, final String uaReleaseId) {
            return new BlockingBackendOperation(userAgent, sdkBuildNumber, uaReleaseId);
        }
    }
}
