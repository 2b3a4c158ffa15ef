/*
 * Implements LocationValidator by accepting every location and every intent, so nothing is ever
 * filtered out.
 */
package com.pelvatix.sdk.android;

import android.content.Intent;
import android.location.Location;

final class AcceptAllLocationValidator implements LocationValidator {
    @Override
    public final boolean acceptLocation(Location location) {
        return true;
    }

    @Override
    public final boolean acceptIntent(Intent intent) {
        return true;
    }
}
