package com.pelvatix.sdk.android;

import android.content.Intent;

/**
 * A simplistic interface for managing Intent processing.
 */
interface IntentHandler {

  /**
   * Handles the given Intent.
   * 
   * @param intent Intent to handle
   * @return true if the Intent was handled; false otherwise
   */
  boolean handleIntent(Intent intent);

}
