package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Constructs device location providers that provide location updates.
 *
 * @see BaseLocationProvider
 */
class LocationProviderFactory {
	
	private final PendingIntent updatesIntent;
	private LocationValidatorFactory locationValidatorFactory;
	private final FusedLocationHelper locationHelper;
	private final Context appContext;

  
  /**
   * Same as buildProvider, but typed to the base class.
   */
  public BaseLocationProvider createProvider(PelvatixMonitor.TrackingRegionProvider trackingRegionProvider, MonitoringPreferences preferences) {
    return buildProvider(trackingRegionProvider, preferences);
  }
	
	LocationProviderFactory(FusedLocationHelper locationHelper, PendingIntent pendingIntentForUpdates, Context applicationContext) {
		this.locationHelper = locationHelper;
		updatesIntent = pendingIntentForUpdates;
    // A null context is allowed here and is passed on as null to LocationValidatorFactory.
    appContext = (applicationContext != null) ? applicationContext.getApplicationContext() : null;
	}
	
	/**
	 * Constructs a new {@link GmsLocationFollower}.
	 * 
	 * @param trackingRegionProvider The tracking region provider that processes the location updates
	 * @param monitorPreferences Monitor preferences
	 * @return The new {@link GmsLocationFollower}
	 */
	public GmsLocationFollower buildProvider(PelvatixMonitor.TrackingRegionProvider trackingRegionProvider, MonitoringPreferences monitorPreferences) {
    // Created on first use and then reused for every later provider built by this factory.
    if (locationValidatorFactory == null) {
      locationValidatorFactory = new LocationValidatorFactory(appContext);
    }
		LocationValidator locationValidator = this.locationValidatorFactory.createLocationValidator(monitorPreferences);
		// Each call builds a new follower, but all followers share the same helper and pending
		// intent.
		return new GmsLocationFollower(trackingRegionProvider, locationHelper, updatesIntent, locationValidator);
	}
	
}
