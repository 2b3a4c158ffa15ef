package com.pelvatix.sdk.android;

import android.location.Location;

/**
 * {@link BaseLocationProvider} takes care of providing the current Android device's Location
 * to a {@link PelvatixMonitor.TrackingRegionProvider}.
 * 
 * @see PelvatixMonitor
 * @see GmsLocationFollower
 */
abstract class BaseLocationProvider implements LastKnownLocationProvider {

  private Location lastLocation;
  
  private final PelvatixMonitor.TrackingRegionProvider trackingRegionProvider;
  
  BaseLocationProvider(PelvatixMonitor.TrackingRegionProvider trackingRegionProvider) {
    this.trackingRegionProvider = trackingRegionProvider;
  }
  
  /**
   * The location is cached before it is forwarded, so getLastKnownLocation matches what the
   * provider received. A null is stored and forwarded unchanged.
   */
  protected final void updateLocation(Location location) {
    lastLocation = location;
    trackingRegionProvider.setCurrentLocation(location);
  }

  @Override
  public Location getLastKnownLocation() {
    return lastLocation;
  }
  
  abstract void startUpdates();
  
  abstract void stopUpdates();

}
