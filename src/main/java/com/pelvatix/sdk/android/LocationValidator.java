package com.pelvatix.sdk.android;

import android.content.Intent;
import android.location.Location;

/**
 * Filters location updates.
 */ 
interface LocationValidator {

  /**
   * Checks whether a new location update should be processed.
   * @param location The new updated location
   * @return True if location should be processed, false otherwise
   */
  boolean acceptLocation(Location location);

  /**
   * Intent-level counterpart of acceptLocation; returns true when the intent should be processed.
   */
  boolean acceptIntent(Intent intent);

}
