/*
 * Accepts every location and rejects only intents whose "mockLocation" boolean extra is true; an
 * intent without that extra is accepted.
 */
package com.pelvatix.sdk.android;

import android.content.Intent;
import android.location.Location;

final class MockLocationFilter implements LocationValidator {

  @Override
  public boolean acceptLocation(Location location) {
    return true;
  }

  @Override
  public boolean acceptIntent(Intent intent) {
    // consider mock locations.
    if (intent.getBooleanExtra("mockLocation", false)) {
      return false;
    }
    return true;
  }
}
