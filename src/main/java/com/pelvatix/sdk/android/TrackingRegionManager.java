/*
 * Keeps the tracking region around the latest known location and tells registered receivers when
 * it changes. A fetch starts when a location falls outside the current region or no region is
 * held. Changing the bitplace types first clears the region, posts an invalidation to each
 * receiver, and then fetches. The fetch callback stores the new region, logs a diagnostics event
 * and posts onTrackingRegionUpdated to each receiver on that receiver's own handler.
 */
package com.pelvatix.sdk.android;

import android.location.Location;
import android.os.Handler;

import com.pelvatix.sdk.android.PelvatixMonitor.TrackingRegionFetcher;
import com.pelvatix.sdk.android.PelvatixMonitor.TrackingRegionFetcher.TrackingRegionFetchResultReceiver;
import com.pelvatix.sdk.android.PelvatixMonitor.TrackingRegionProvider;
import com.pelvatix.sdk.android.datatypes.BitplaceType;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.TrackingRegionRegistrationEvent;

import java.util.ArrayList;
import java.util.Collection;

final class TrackingRegionManager implements TrackingRegionProvider {
  private final TrackingRegionFetcher trackingRegionFetcher;
  private final DiagnosticsManager diagnosticsManager;
  private final Collection<ReceiverEntry> receivers = new ArrayList<>();
  private int bitplaceTypes = BitplaceType.ALL_TYPES;
  private Location currentLocation;
  /**
   * Stays null until the first fetch succeeds, and becomes null again on every invalidation.
   */
  TrackingRegion currentTrackingRegion;
  private boolean fetchInProgress = false;


  TrackingRegionManager(TrackingRegionFetcher trackingRegionFetcher,
                        DiagnosticsManager diagnosticsManager) {
    this.trackingRegionFetcher = trackingRegionFetcher;
    this.diagnosticsManager = diagnosticsManager;
  }


  @Override
  public final void registerForTrackingRegionUpdates(final TrackingRegionUpdateReceiver trackingRegionUpdateReceiver,
                                                     Handler handlerForCallbacks) {
    final ReceiverEntry entry = new ReceiverEntry();
    entry.receiver = trackingRegionUpdateReceiver;
    entry.handler = handlerForCallbacks;

    // The same receiver can be registered more than once; each entry gets its own callbacks, and
    // unregistering removes all of them.
    this.receivers.add(entry);
  }

  @Override
  public final void unregisterFromTrackingRegionUpdates(final TrackingRegionUpdateReceiver trackingRegionUpdateReceiver) {
    // Matches are collected first and removed afterwards, because removing from the list while
    // iterating it would throw ConcurrentModificationException. Matching is by identity.
    Collection<ReceiverEntry> toRemove = new ArrayList<>(1);
    for(ReceiverEntry entry : receivers) {
      if (entry.receiver == trackingRegionUpdateReceiver) {
        toRemove.add(entry);
      }
    }
    this.receivers.removeAll(toRemove);
  }

  @Override
  public final void setBitplaceTypes(int bitplaceTypes) {
    this.bitplaceTypes = bitplaceTypes;
    // Any call invalidates the region and refetches, even when the value is unchanged.
    invalidateCurrentTrackingRegion();
  }

  @Override
  public final void setCurrentLocation(Location location) {
    // A null location is ignored, and the last known location stays in place.
    if (location == null) return;
    this.currentLocation = location;

    boolean isLocationStillInsideCurrentRegion = (this.currentTrackingRegion != null
          && this.currentLocation != null) && this.currentTrackingRegion.isLocationSafelyWithinBoundaries(this.currentLocation);

    // The region is kept while the location stays safely inside it. Otherwise, including when no
    // region is held, a fetch is attempted.
    if (!isLocationStillInsideCurrentRegion) {
      fetchTrackingRegion();
    }
  }

  @Override
  public final TrackingRegion getCurrentTrackingRegion() {
    return this.currentTrackingRegion;
  }

  @Override
  public final void invalidateCurrentTrackingRegion() {
    this.currentTrackingRegion = null;
    // Receivers are told of the invalidation before the new fetch starts.
    for (final ReceiverEntry receiverEntry : receivers) {
      final TrackingRegionUpdateReceiver receiver = receiverEntry.receiver;
      receiverEntry.handler.post(new Runnable() {
        @Override
        public void run() {
          receiver.onTrackingRegionInvalidated();
        }
      });
    }

    // If no location is known yet, the fetch does nothing and the region stays null until
    // setCurrentLocation supplies a location.
    fetchTrackingRegion();
  }

  private void fetchTrackingRegion() {
    if (this.currentLocation == null) return;

    // Only one fetch runs at a time. Requests made meanwhile are dropped, not queued, except that
    // a fetch for bitplace types changed meanwhile is made once the running one ends. Both result
    // callbacks clear the flag.
    if (fetchInProgress) return;
    fetchInProgress = true;
    // This snapshot detects a type change made while the fetch is running. Example: types were 1
    // at request time and changed to 2 meanwhile, so the result is discarded and a new fetch runs
    // with 2.
    final int requestedBitplaceTypes = bitplaceTypes;

    double geoBitplaceRegionRadius = 800d;
    this.trackingRegionFetcher.fetchTrackingRegion(currentLocation, geoBitplaceRegionRadius, bitplaceTypes,
                                                   new TrackingRegionFetchResultReceiver() {
      @Override
      public void onTrackingRegionFetched(TrackingRegion newTrackingRegion) {
        // The flag is cleared first so that the refetch just below is allowed to start.
        fetchInProgress = false;
        if (requestedBitplaceTypes != bitplaceTypes) {
          fetchTrackingRegion();
          return;
        }

        // The old region is captured so that receivers get both the old and the new region.
        final TrackingRegion previousRegion = currentTrackingRegion;
        TrackingRegionManager.this.currentTrackingRegion = newTrackingRegion;

        // Create diagnostics event
        TrackingRegionRegistrationEvent.Builder diagnosticsEventBuilder = new TrackingRegionRegistrationEvent.Builder();
        diagnosticsEventBuilder.setLocation(currentLocation);
        diagnosticsEventBuilder.setTrackingRegion(newTrackingRegion);
        int numberOfGeoPelvatix = newTrackingRegion.getGeoPelvatix().size();
        int numberOfBeaconPelvatix = newTrackingRegion.getBeaconPelvatix().size();
        // Example: 1 geo and 3 beacon pelvatix give "1 geo-bitplace and 3 beacon bitplaces".
        diagnosticsEventBuilder.setDescription(String.format(
          "Registering tracking region:  %d geo-bitplace%s and %d beacon bitplace%s",
          numberOfGeoPelvatix,
          (numberOfGeoPelvatix != 1) ? "s" : "",
          numberOfBeaconPelvatix,
          (numberOfBeaconPelvatix != 1) ? "s" : ""));
        diagnosticsManager.logEvent(diagnosticsEventBuilder.build());

        // Fire callbacks
        for (final ReceiverEntry receiverEntry : receivers) {
          final TrackingRegionUpdateReceiver receiver = receiverEntry.receiver;
          receiverEntry.handler.post(new Runnable() {
            @Override
            public void run() {
              receiver.onTrackingRegionUpdated(previousRegion, newTrackingRegion);
            }
          });
        }
      }

      @Override
      public void onTrackingRegionFetchFailed() {
        // A failure keeps the current region, which may be null, and notifies nobody; the next
        // location outside the region or the next type change tries again.
        fetchInProgress = false;
      }
    });
  }

  /**
   * Pairs a receiver with the handler its callbacks are posted on.
   */
  static final class ReceiverEntry {
    TrackingRegionUpdateReceiver receiver;
    Handler handler;
  }
}
