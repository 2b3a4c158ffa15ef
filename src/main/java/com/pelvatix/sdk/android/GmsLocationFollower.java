/*
 * Requests fused location updates to be delivered to a PendingIntent and turns the intents that
 * come back into location updates for the base provider. startUpdates, stopUpdates and the
 * handling of each received location all run as tasks on one background HandlerThread. Because of
 * this, the following flag is only touched from that thread, and the operations run in the order
 * they were posted. A location is dropped when the validator rejects its intent, when updates are
 * not being followed, or when its accuracy is 350 or more.
 */
package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.pelvatix.sdk.android.PelvatixMonitor.TrackingRegionProvider;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.TimeUnit;

/**
 * Used to track location updates
 */
final class GmsLocationFollower extends BaseLocationProvider implements IntentHandler {

  private final FusedLocationHelper fusedLocationHelper;
  private final PendingIntent pendingIntent;
  private LocationValidator locationFilter;
  private final Handler handler;
  private boolean following = false;

  GmsLocationFollower(TrackingRegionProvider trackingRegionProvider,
                      FusedLocationHelper fusedLocationHelper,
                      PendingIntent pendingIntent,
                      LocationValidator locationFilter) {
    super(trackingRegionProvider);
    this.fusedLocationHelper = fusedLocationHelper;
    this.pendingIntent = pendingIntent;
    this.locationFilter = locationFilter;

    // Each instance starts its own background thread here, and that thread serializes all work on
    // the following flag.
    HandlerThread handlerThread = new HandlerThread("GMSLocationFollowerHandlerThread",
            Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }


  @Override
  final void startUpdates() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (following) return;
        // The flag is set before the request. If the request fails, stopUpdates posts a later task
        // that removes the updates and clears the flag again.
        following = true;
        boolean gmsRequestSuccess = fusedLocationHelper.requestLocationUpdates(createLocationRequest(), pendingIntent);
        if (!gmsRequestSuccess) {
          stopUpdates();
        }
      }
    });
  }

  @Override
  final void stopUpdates() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!following) return;
        fusedLocationHelper.removeLocationUpdates(pendingIntent);
        following = false;
      }
    });
  }

  @Override
  public boolean handleIntent(final Intent intent) {
    final Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
    // Returning false means the intent carries no location and is left to other handlers.
    // Returning true means it was consumed, even when it was filtered out.
    if (location == null) return false;

    if (!locationFilter.acceptIntent(intent)) {
      return true;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        // The check runs on the handler thread, so a location posted after a stop task has already
        // run is discarded.
        if (!following) return;
        if (isAccurate(location.getAccuracy())) {
          updateLocation(location);
        }
      }
    });

    return true;
  }

  protected static boolean isAccurate(float accuracy) {
    // The comparison is strict: an accuracy of exactly 350 is rejected.
    return accuracy < 350; // meters
  }

  protected final LocationRequest createLocationRequest() {
    LocationRequest locationRequest = new LocationRequest();

    int updateInterval = 90;
    // 90 seconds becomes 90000 ms as the normal interval. The 5 second fastest interval lets
    // updates requested by other clients arrive as often as every 5000 ms.
    locationRequest.setInterval(TimeUnit.SECONDS.toMillis(updateInterval));

    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    // Set the fastest update interval to 5 seconds
    locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(5));

    return locationRequest;
  }

  @Override
  public String toString() {
    return String.format("GmsLocationFollower@%d", hashCode());
  }
}
