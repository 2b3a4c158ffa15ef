package com.pelvatix.sdk.android;

import android.location.Location;

public interface LastKnownLocationProvider {
    /**
     * In GeoPelvatixMonitor, this stays null until the first fix is accepted.
     */
    Location getLastKnownLocation();
}
