package com.pelvatix.sdk.android.rest;

/**
 * Each constant holds the literal HTTP header name, which getKey returns.
 */
public enum Header {

    /**
     * The content type.
     */
    CONTENT_TYPE("content-type"),

    SDK_VERSION("X-BP-SDK-VERSION"),

    //release id header
    UA_RELEASE("X-BP-RELEASE"),

    //session access token header
    SESSION_ACCESS_TOKEN("X-BP-USERID");


    private String key;

    public final String getKey() {
        return key;
    }

    Header(String key) {
        this.key = key;
    }

}
