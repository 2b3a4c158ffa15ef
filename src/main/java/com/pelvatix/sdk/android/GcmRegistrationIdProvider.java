/*
 * Interface to check, store and read the GCM registration ID.
 */
package com.pelvatix.sdk.android;

/**
 * Holds the stored GCM registration ID.
 */
interface GcmRegistrationIdProvider {

  boolean isGcmRegistrationNeeded();

  boolean saveGcmRegistrationId(String registrationId);

  String getGcmRegistrationId();

}
