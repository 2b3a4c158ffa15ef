/*
 * Refuses every intent and location while the device's mock location setting is on, reading the
 * setting again on each call, and separately builds the explicit intent that starts
 * PelvatixService for an action.
 */
package com.pelvatix.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

class MockLocationDetector
        implements LocationValidator {
    private final Context context;

    MockLocationDetector(Context context) {
        // Only the application context is kept, so the validator holds no Activity or Service
        // instance.
        this.context = context.getApplicationContext();
    }

    static Intent createServiceIntent(Context context, PelvatixService.Action action) {
        // The action's fullName becomes the intent action, and setClass makes the intent explicit,
        // aimed at PelvatixService.
        Intent intent = new Intent(action.fullName());
        intent.setClass(context, PelvatixService.class);
        return intent;
    }

    private boolean isMockLocationEnabled() {
        // Any stored value other than "0" counts as enabled; an absent setting does not.
        String mockLocation = Settings.Secure.getString(this.context.getContentResolver(), "mock_location");
        return mockLocation != null && !mockLocation.equals("0");
    }

    @Override
    public final boolean acceptIntent(Intent intent) {
        return !isMockLocationEnabled();
    }

    @Override
    public final boolean acceptLocation(Location location) {
        return !isMockLocationEnabled();
    }
}
