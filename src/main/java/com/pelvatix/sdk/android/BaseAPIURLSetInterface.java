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
    // The URL is stored, and true returned, only while UA registration is needed.
    PelvatixPreferenceStore preferenceStore = PelvatixPreferenceStore.getInstance(ctx);
    return preferenceStore.setBaseApiUrl(urlString);
  }

  /**
   * Restores the default base API URL.
   * @param ctx context object
   */
  public static boolean restoreBaseAPIURL(Context ctx) {
    // Same gating as setAlternativeBaseAPIURL, storing the default URL.
    PelvatixPreferenceStore preferenceStore = PelvatixPreferenceStore.getInstance(ctx);
    return preferenceStore.restoreDefaultBaseApiUrl();
  }

}
