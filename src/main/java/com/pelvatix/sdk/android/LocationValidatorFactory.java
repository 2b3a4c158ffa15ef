package com.pelvatix.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class LocationValidatorFactory {

    private final Context context;

    LocationValidatorFactory(Context context) {
        // Holds the application context so the factory keeps no shorter-lived context alive. A
        // null context stays null.
        this.context = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * Policy 0 accepts everything. Policy 1 adds only MockLocationFilter, 2 only
     * MockLocationDetector, and 3 both in that order. Other bits add nothing, so 4 gives an empty
     * CompositeFilter.
     */
    final LocationValidator createLocationValidator(MonitoringPreferences monitoringPreferences) {
        final int policy = monitoringPreferences.getMockLocationsPolicy();
        if (policy == MonitoringPreferences.MOCK_LOCATIONS_POLICY_ALLOW) {
            return new AcceptAllLocationValidator();
        }

        List<LocationValidator> validators = new ArrayList<>(2);

        // the policy is a bit set: bit 1 and bit 2 each add a validator
        if ((policy & MonitoringPreferences.MOCK_LOCATIONS_POLICY_IGNORE_PLAY_SERVICES_MOCK_LOCATIONS) != 0) {
            validators.add(new MockLocationFilter());
        }

        if ((policy & MonitoringPreferences.MOCK_LOCATIONS_POLICY_IGNORE_ALL_WHEN_ALLOW_MOCK_LOCATIONS_SETTING_ON) != 0) {
            validators.add(new MockLocationDetector(context));
        }

        return new CompositeFilter(validators);

    }
}
