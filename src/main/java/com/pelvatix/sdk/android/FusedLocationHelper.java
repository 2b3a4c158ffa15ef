package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.slf4j.Logger;

/**
 * Wraps connection to the {@link LocationServices#FusedLocationApi}.
 *
 */
class FusedLocationHelper extends GoogleApiConnection {

	private static final Logger logger = DiagnosticsManager.getTextLogger(FusedLocationHelper.class);
	
	FusedLocationHelper(Context context) {
		super(context);
	}

	@Override
	protected final GoogleApiClient buildApiClient() {
		return new GoogleApiClient.Builder(appContext)
			.addApi(LocationServices.API)
			.build();
	}
	
	/**
	 * Requests location updates from the {@link LocationServices#FusedLocationApi}.
	 * 
	 * @param locationRequest The request for location updates
	 * @param pendingIntentForUpdates The pending intent that receives the {@link Location} updates
	 * @return <code>true</code> if the location updates were successfully registered, <code>false</code> otherwise
	 */
	final boolean requestLocationUpdates(LocationRequest locationRequest, PendingIntent pendingIntentForUpdates) {
	  logger.debug("requestFusedLocationUpdates -- locationRequest=" + locationRequest + "pendingIntentForUpdates" + pendingIntentForUpdates);
	  // Connects synchronously and blocks the calling thread, so this must run off the main
	  // thread.
	  ConnectionResult connectionResult = connect();
    if (connectionResult.isSuccess()) {
      logger.debug("Connected to GoogleApiClient");
      // await blocks until the registration result arrives.
      Status status = LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), locationRequest, pendingIntentForUpdates)
          .await();
      logger.debug("Requested location updates -- status=" + status);
      // Updates go to the PendingIntent, so the client need not stay connected. Each call
      // reconnects because of this disconnect.
      disconnect();
      logger.debug("Voluntarily disconnected from client -- status=" + status);
      return status.isSuccess();
    }
    logger.error("Not possible to track user's location: the Pelvatix SDK cannot connect to Google mobile services. Is a reasonably up to date version of Google Play Services installed on this device?");
    return false;
	}
	
  final boolean removeLocationUpdates(PendingIntent pendingIntentForUpdates) {
    ConnectionResult connectionResult = connect();
    if (connectionResult.isSuccess()) {
      // Only updates registered with an equal PendingIntent are removed.
      Status status = LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), pendingIntentForUpdates).await();
      disconnect();
      logger.debug("Removed location updates -- status=" + status);
      return status.isSuccess();
    }
    logger.error("Can't connect to Google mobile services to disable location tracking. Has the Google Play services app been uninstalled from this device?");
    return false;
	}
	
	/**
	 * Gets the most recent location currently available.
	 * 
	 * @return A {@link Location} object containing the current location, or null if the location is not available.
	 */
	final Location getLastLocation() {
		ConnectionResult connectionResult = connect();
		if (connectionResult.isSuccess()) {
			logger.debug("Connected to GoogleApiClient");
			// May be null when no recent fix is available, even after a successful connection.
			Location result = LocationServices.FusedLocationApi.getLastLocation(getApiClient());
			disconnect();
			return result;
		}
		logger.error("Not possible to access the user's location: the Pelvatix SDK cannot connect to Google mobile services. Is a reasonably up to date version of Google Play Services installed on this device?");
		return null;
	}

}
