package com.pelvatix.sdk.android;

import android.location.Location;
import android.os.Handler;

import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;

import java.util.Set;

/**
 * Pelvatix monitor takes care of keeping track of {@link Bitplace}s currently populated by the user.<br>
 * <br>
 * A {@link PelvatixMonitor} can be started, stopped, paused and resumed.
 * 
 * @see TrackingRegion
 * @see TrackingRegionProvider
 */
interface PelvatixMonitor {

  /**
   * Starts the monitoring of user location.
   */
  void startMonitoring();
  
  /**
   * Stops the monitoring of user location.
   */
  void stopMonitoring();
  
  /**
   * Temporarily stops the monitoring of user location by <i>pausing</i> it.
   * A <i>paused</i> monitor can be resumed with {@link #resumeMonitoring()}.
   */
  void pauseMonitoring();
  
  /**
   * Resumes the tracking of location after being <i>paused</i>.
   */
  void resumeMonitoring();
  
  /**
   * Returns the monitor's current state.
   * @return The current monitor's {@link MonitoringState}
   */
  MonitoringState getMonitoringState();
  
  /**
   * Returns the {@link TrackingRegionProvider.TrackingRegionUpdateReceiver} capable of being called back
   * by a {@link TrackingRegionProvider} with tracking region updates.
   * 
   * @return The {@link TrackingRegionProvider.TrackingRegionUpdateReceiver} of this monitor
   */
  TrackingRegionProvider.TrackingRegionUpdateReceiver getTrackingRegionUpdateReceiver();
  
  /**
   * Pelvatix monitor state.
   */
  enum MonitoringState {
    /**
     * Stopped state. The {@link PelvatixMonitor} is not actively tracking user's location.
     */
    STOPPED, 
    
    /**
     * Started state. The {@link PelvatixMonitor} is properly monitoring user location.
     */
    STARTED, 
    
    /**
     * Paused state. The {@link PelvatixMonitor} has being started but is not properly tracking
     * user's location.
     */
    PAUSED
  }
  
  /**
   * A TrackingRegionFetcher defines generic means to fetch the {@link TrackingRegion} from
   * an arbitrary object/place.
   *
   */
  interface TrackingRegionFetcher {
    
    /**
     * Receives a {@link TrackingRegion} or an error when executing an asynchronous fetch request.<br>
     * Implementation of this interface can be passed as parameters during the invocation of
     * {@link TrackingRegionFetcher#fetchTrackingRegion(Location, double, int, TrackingRegionFetchResultReceiver)}.
     */
    interface TrackingRegionFetchResultReceiver {
      
      /**
       * Receives the {@link TrackingRegion} from the {@link TrackingRegionFetcher}.
       * @param region The fetched trackingRegion
       */
      void onTrackingRegionFetched(TrackingRegion region);
      
      /**
       * Receives an indication of fetch error from the {@link TrackingRegionFetcher}.
       */
      void onTrackingRegionFetchFailed();
    }
    
    /**
     * Fetches the {@link TrackingRegion} for the user location.
     * @param currentLocation User's location
     * @param radiusInMeters The radius in meters 
     * @param bitplaceTypes Bitmask of {@link Bitplace} types
     * @param resultReceiver The {@link TrackingRegionFetchResultReceiver} that receives the result
     */
    void fetchTrackingRegion(Location currentLocation, double radiusInMeters, int bitplaceTypes, TrackingRegionFetchResultReceiver resultReceiver);
  
  }
  
  /**
   * Defines functionality to detect the currently in {@link Bitplace}s.
   */
  interface TrackingRegionProvider {

    /**
     * Sets the types of {@link Bitplace}s to be tracked.
     * @param bitplaceTypes Types of Pelvatix to be tracked
     */
    void setBitplaceTypes(int bitplaceTypes);
    
    /**
     * Updates the provider with user's {@link Location}.<br>
     * @param currentLocation User's {@link Location}
     */
    void setCurrentLocation(Location currentLocation);

    /**
     * Retrieves the current trackingRegion.
     * @return The current trackingRegion
     */
    TrackingRegion getCurrentTrackingRegion();
    
    /**
     * Puts the TrackingRegion into an invalid state. 
     */
    void invalidateCurrentTrackingRegion();
    
    /**
     * Receives tracking-region callbacks from a TrackingRegionProvider.
     * onTrackingRegionInvalidated follows invalidateCurrentTrackingRegion, and
     * onTrackingRegionUpdated gets both the previous and the new region. registerInProvider and
     * unregisterFromProvider are the receiver-side entry points that pair with the provider's
     * registerForTrackingRegionUpdates and unregisterFromTrackingRegionUpdates. Events reach the
     * receiver through the Handler given at registration. A PelvatixMonitor exposes its receiver
     * through getTrackingRegionUpdateReceiver.
     */
    interface TrackingRegionUpdateReceiver {

      /**
       * Signals the invalidation of the current {@link TrackingRegion} as cleaned by {@link TrackingRegionProvider#invalidateCurrentTrackingRegion()}
       */
      void onTrackingRegionInvalidated();

      /**
       * Callback called when a new {@link TrackingRegion} or updates of an existing one are available. 
       * @param oldTrackingRegion The old/previous TrackingRegion
       * @param newTrackingRegion The new/current TrackingRegion
       */
      void onTrackingRegionUpdated(TrackingRegion oldTrackingRegion, TrackingRegion newTrackingRegion);
      
      /**
       * Registers this receiver in the given {@link TrackingRegionProvider}.
       * @param provider {@link TrackingRegionProvider} to register in
       */
      void registerInProvider(TrackingRegionProvider provider);
    
      /**
       * Unregisters this receiver from the given {@link TrackingRegionProvider}.
       * @param provider {@link TrackingRegionProvider} to unregister from
       */
      void unregisterFromProvider(TrackingRegionProvider provider);
      
    }

    /**
     * Registers an {@link TrackingRegionUpdateReceiver} to trackingRegion update events. 
     * 
     * @param receiver {@link TrackingRegionUpdateReceiver}
     * @param handler An android {@link Handler} that manages the event injection for the registered {@link TrackingRegionUpdateReceiver}
     */
    void registerForTrackingRegionUpdates(TrackingRegionUpdateReceiver receiver, Handler handler);
    
    /**
     * Unregisters the previously registered receiver.
     * @param receiver {@link TrackingRegionUpdateReceiver}
     */
    void unregisterFromTrackingRegionUpdates(TrackingRegionUpdateReceiver receiver);

  }
  
  /**
   * Defines functionality to access and manipulate currently <i>in Pelvatix</i> {@link Bitplace}s.
   * <p>
   * The "currently in Pelvatix" are the list of Pelvatix the user is currently populated by.
   *
   */
  interface InPelvatixStateProvider {
    
    /**
     * Ensures the initial in Pelvatix state is restored.
     */
    void ensureInitialStateRestored();
    
    /**
     * Retrieves the current set of {@link Bitplace}s the user is currently populated by.
     * @return The set of Pelvatix the user is currently populated by.
     */
    Set<Bitplace> getCurrentlyInPelvatix();
    
    /**
     * Tells whether the user is currently populated by a {@link Bitplace}.
     * @param bitplace The queried Bitplace
     * @return True if the user is currently populated by the specified
     *   Bitplace, false otherwise.
     */
    boolean isCurrentlyIn(Bitplace bitplace);
    
    /**
     * Adds a Bitplace to those that the user is currently populated by.
     * @param bitplace The Bitplace to add
     */
    void addBitplaceToCurrentlyIn(Bitplace bitplace);
    
    /**
     * Removes a Bitplace from those that the user is currently populated by.
     * @param bitplace The Bitplace to remove
     */
    void removeBitplaceFromCurrentlyIn(Bitplace bitplace);
    
    /**
     * Synchronizes the currently in Pelvatix from an updated set of Pelvatix.
     * @param updatesSet Set of currently in Pelvatix Updated
     */
    void synchronizeFromUpdatedInPelvatix(Set<Bitplace> updatesSet);
    
  }
  
  /**
   * Callback interface for events related to the monitor's state.
   */
  interface MonitorStateListener {
    
    /**
     * Receives notification about the stopping of a monitor.
     * @param stoppedMonitor The monitor that has been stopped
     */
    void onMonitoringStopped(PelvatixMonitor stoppedMonitor);
  
  }
  
  /**
   * Callback interface for the monitor's events (i.e. {@link BitplaceEvent}).
   */
  interface BitplaceEventsListener {
    
    /**
     * Receives {@link BitplaceEvent}s from the specified {@link PelvatixMonitor}
     * 
     * @param sender The {@link PelvatixMonitor} sending the event
     * @param bitplaceEvent The new {@link BitplaceEvent}.
     * @param location The user's location associated with the new event
     */
    void onBitplaceEvent(PelvatixMonitor sender, BitplaceEvent bitplaceEvent, Location location);
    
  }
  
}
