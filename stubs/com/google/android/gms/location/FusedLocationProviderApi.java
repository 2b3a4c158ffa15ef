package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' fused location provider. Requests are accepted; the locations a
 * device would deliver reach the app as intents to the PendingIntent's service with the extra
 * "com.google.android.location.LOCATION" (a Location), which a test or the example sends itself.
 * The last location is the platform LocationManager's most recent last known location.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            PendingIntent callbackIntent) {
        // The arguments are ignored and nothing is scheduled here, whereas Play services would
        // send locations to callbackIntent.
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return new PendingResult<>(new Status(0));
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
