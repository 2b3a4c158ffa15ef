/*
 * Adds two lazily created helpers to AbstractMonitorFactory. One MonitorSettings instance is made
 * on first use and reused on every later call. A LocationValidatorFactory is built from the
 * context on first use, and a validator is requested from it for each preferences passed in.
 */
package com.pelvatix.sdk.android;

import android.content.Context;

abstract class MonitorFactory extends AbstractMonitorFactory {

  private LocationValidatorFactory locationValidatorFactory;
  private MonitorSettings settings;


  MonitorFactory(Context context) {
    super(context);
  }

  protected final MonitorSettings getSettings() {
    if (settings == null) {
      this.settings = new MonitorSettings();
    }

    return settings;
  }

  protected final LocationValidator getLocationValidator(MonitoringPreferences preferences) {
    if (locationValidatorFactory == null) {
      locationValidatorFactory = new LocationValidatorFactory(getContext());
    }

    return locationValidatorFactory.createLocationValidator(preferences);
  }
}
