/*
 * Combines several location validators into one that accepts a location or an intent only when
 * every wrapped validator accepts it. The validators are asked in list order, and asking stops at
 * the first refusal; with no validators, both methods accept everything.
 */
package com.pelvatix.sdk.android;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;

final class CompositeFilter implements LocationValidator {

    CompositeFilter(Collection<LocationValidator> filters) {

        // Copied, so later changes to the caller's collection do not alter this filter.
        this.filters = new ArrayList<LocationValidator>(filters);
    }

    @Override
    public final boolean acceptLocation(Location location) {
        for (LocationValidator filter : this.filters) {
            if (!filter.acceptLocation(location)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final boolean acceptIntent(Intent intent) {
        for (LocationValidator filter : this.filters) {
            if (!filter.acceptIntent(intent)) {
                return false;
            }
        }

        return true;
    }

    private final ArrayList<LocationValidator> filters;
}
