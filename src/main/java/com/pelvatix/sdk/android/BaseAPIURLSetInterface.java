package com.pelvatix.sdk.android;

import android.content.Context;

/**
 * Functionality to allow integrators to use an alternative base API URL.
 */
public class BaseAPIURLSetInterface {

  /**
   * Sets an alternative base API URL.
   * @param ctx context object
   * @param urlString A URL String to set as base API URL
   */
  public static boolean setAlternativeBaseAPIURL(Context ctx, String urlString) {
    // The result is whatever the preference store's validate returns for the given string.
    PelvatixPreferenceStore preferenceStore = PelvatixPreferenceStore.getInstance(ctx);
    return preferenceStore.validate(urlString);
  }

  /**
   * Restores the default base API URL.
   * @param ctx context object
   */
  public static boolean restoreBaseAPIURL(Context ctx) {
    // The result is the preference store's readiness flag.
    PelvatixPreferenceStore preferenceStore = PelvatixPreferenceStore.getInstance(ctx);
    return preferenceStore.isReady();
  }

}
