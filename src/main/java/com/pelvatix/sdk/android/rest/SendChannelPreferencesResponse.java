/*
 * Adds nothing to BackendResponse and only gives channel preference requests a type of their own.
 */
package com.pelvatix.sdk.android.rest;

public class SendChannelPreferencesResponse extends BackendResponse {

}
