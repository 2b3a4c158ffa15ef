/*
 * Interface with getters for the customer ID, secret and UA release ID the app provided, plus
 * setters that record the registered credentials and the UA instance ID.
 */
package com.pelvatix.sdk.android;

/**
 * The credentials last provided by the app, and those that the UA was registered with.
 */
interface CredentialProvider {

  boolean isUARegistrationNeeded();

  void saveRegisteredCredentials(String uaReleaseId, String customerId);

  String getProvidedCustomerId();

  String getProvidedCustomerSecret();

  String getProvidedUAReleaseId();

  void saveUAInstanceId(String instanceId);
}
