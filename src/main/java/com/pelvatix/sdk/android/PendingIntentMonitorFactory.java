/*
 * Builds a GmsGeoPelvatixMonitor and then applies default monitoring settings to it. createMonitor
 * gives the monitor the listeners and providers passed in, the factory's shared settings, an event
 * factory and a validator made for the given preferences, a new FusedLocationHelper and the stored
 * PendingIntent. It then calls configureMonitor on the result.
 */
package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.content.Context;

import com.pelvatix.sdk.android.PelvatixMonitor.BitplaceEventsListener;
import com.pelvatix.sdk.android.PelvatixMonitor.InPelvatixStateProvider;
import com.pelvatix.sdk.android.PelvatixMonitor.MonitorStateListener;
import com.pelvatix.sdk.android.PelvatixMonitor.TrackingRegionProvider;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import org.slf4j.Logger;

/**
 * A geobitplace factory which will set up location handling by using a custom
 * PendingIntent.
 */
class PendingIntentMonitorFactory extends MonitorFactory {

  private static Logger LOG = DiagnosticsManager.getTextLogger(PendingIntentMonitorFactory.class);

  private final PendingIntent pendingIntent;

  PendingIntentMonitorFactory(Context context, PendingIntent pendingIntent) {
    super(context);
    this.pendingIntent = pendingIntent;
  }


  @Override
  final PelvatixMonitor createMonitor(BitplaceEventsListener listener,
                                         MonitorStateListener monitorListener,
                                         TrackingRegionProvider trackingRegionProvider,
                                         InPelvatixStateProvider inPelvatixStateProvider,
                                         MonitoringPreferences preferences,
                                         DiagnosticsManager diagnosticsManager) {

    // Each call creates a new FusedLocationHelper. The same PendingIntent and the same settings
    // object are reused across all monitors made by this factory.
    GmsGeoPelvatixMonitor monitor = new GmsGeoPelvatixMonitor(
        listener,
        monitorListener,
        trackingRegionProvider,
        inPelvatixStateProvider,
        getSettings(),
        getEventFactory(preferences),
        new FusedLocationHelper(getContext()),
        pendingIntent,
        getLocationValidator(preferences),
        diagnosticsManager
    );

    // Configuration happens after construction. This path always passes a GmsGeoPelvatixMonitor,
    // so the type check in configureMonitor succeeds here.
    configureMonitor(monitor);

    return monitor;
  }

  @Override
  protected final void configureMonitor(PelvatixMonitor monitor) {
    // Only a GmsGeoPelvatixMonitor takes these settings. Any other monitor is logged and left
    // unchanged.
    if (!(monitor instanceof GmsGeoPelvatixMonitor)) {
      LOG.error(String.format("%s not an instance of %s. Skipping configuration.", monitor,
        GmsGeoPelvatixMonitor.class));
      return;
    }
    // A fresh default settings object replaces whatever settings the monitor had before.
    GeoPelvatixMonitor.MonitoringSettings locationUpdatesSettings
            = GeoPelvatixMonitor.MonitoringSettings.createDefault();

    ((GmsGeoPelvatixMonitor)monitor).setMonitoringSettings(locationUpdatesSettings);
  }
}
