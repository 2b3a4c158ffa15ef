/*
 * Robolectric shadow that turns LocationManager's GpsStatus listener methods into no-ops, so the
 * SDK's registration calls succeed at every emulated API level instead of being refused.
 */
package com.pelvatix.example;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's location manager as a device runs it for an app that targets API 30, as the SDK's
 * manifest does: Android accepts GpsStatus listeners from such an app on any release, while
 * Robolectric refuses them above API 30 whatever the target. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class TargetSdk30LocationManager extends ShadowLocationManager {

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Reports success without storing the listener, so no GpsStatus callback is ever
        // delivered.
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
