/*
 * Response type for the push-confirmation request; it adds no parsing of its own to
 * BackendResponse.
 */
package com.pelvatix.sdk.android.rest;

public class ConfirmPushNotificationResponse extends BackendResponse {

}
