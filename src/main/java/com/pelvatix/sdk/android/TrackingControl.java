package com.pelvatix.sdk.android;

import android.location.GpsStatus;

/**
 * Defines means to control user location tracking.
 */
interface TrackingControl extends GpsStatus.Listener {
	
	/**
	 * Starts the tracking of user location.
	 */
	void startTracking();
	
	/**
	 * Stops the tracking of user location.
	 */
	void stopTracking();

	/**
	 * Pauses the tracking of user location until it is resumed with {@link #resumeTracking()}.
	 */
	void pauseTracking();
	
	/**
	 * Resumes the tracking of user location.
	 */
	void resumeTracking();
	
}
