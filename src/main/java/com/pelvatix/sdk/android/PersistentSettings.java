package com.pelvatix.sdk.android;

/**
 * The session access token and the application token each have a getter and setter.
 * isRegistered is read-only.
 */
interface PersistentSettings {
    String getSessionAccessToken();
    void setSessionAccessToken(String token);

    boolean isRegistered();

    String getPelvatixApplicationToken();
    void setPelvatixApplicationToken(String userId);
}
