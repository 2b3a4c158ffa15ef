package com.pelvatix.sdk.android;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

/**
 * Abstract base class for monitor factories. Holds the application context
 * and the event factories shared by subclasses.
 */
abstract class AbstractMonitorFactory {
    private final Context context;

    /** Created lazily when first needed. */
    private BitplaceEventFactory defaultEventFactory;
    private BitplaceEventFactory cellInfoEventFactory;

    protected AbstractMonitorFactory(Context context) {
        // Only the application context is kept, so the factory does not hold on to an Activity or
        // Service. A null context stays null.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    /** Creates the monitor provided by this factory. */
    abstract PelvatixMonitor createMonitor(
            PelvatixMonitor.BitplaceEventsListener bitplaceEventsListener,
            PelvatixMonitor.MonitorStateListener stateListener,
            PelvatixMonitor.TrackingRegionProvider trackingRegionProvider,
            PelvatixMonitor.InPelvatixStateProvider inPelvatixStateProvider,
            MonitoringPreferences prefs, DiagnosticsManager diagnostics);

    /** Applies the default settings to a monitor created by this factory. */
    protected abstract void configureMonitor(PelvatixMonitor monitor);

    protected final Context getContext() {
        return context;
    }

    protected final BitplaceEventFactory
    getEventFactory(MonitoringPreferences prefs) {
        // Only CELL_INFO_GSM_CID enables cell info; every other value uses the empty provider. Each
        // variant is cached on first use, so both can exist if the preference changes between
        // calls.
        if (prefs.getSendCellInfoOnBitplaceEvents() == MonitoringPreferences.CELL_INFO_GSM_CID) {
            if (cellInfoEventFactory == null) {
                // Reached only the first time cell info is requested by this factory.
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                cellInfoEventFactory = new BitplaceEventFactory(new CellIdInfoProvider(telManager));
            }

            return cellInfoEventFactory;
        } else {
            if (defaultEventFactory == null) {
                defaultEventFactory =
                        new BitplaceEventFactory(new EmptyCellAttributesProvider());
            }

            return defaultEventFactory;
        }
    }
}
