package com.pelvatix.sdk.android;

/**
 * Token and user id each have a getter and setter. isRegistered is read-only.
 */
interface PersistentSettings {
    String getToken();
    void setToken(String token);

    boolean isRegistered();

    String getUserId();
    void setUserId(String userId);
}
