package com.pelvatix.sdk.android;

import android.os.Handler;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;

/**
 * Detects whether user is inside Pelvatix defined by Beacon features.
 */
interface BeaconPelvatixDetector {
	
	/**
	 * Callback interface for Beacon Pelvatix detection events. 
	 */
	interface BeaconBitplaceEventsListener {

		/**
		 * Called when user has entered one of the monitored Pelvatix.
		 * @param detector The detector that notifies
		 * @param bitplace Bitplace which the user has entered
		 */
		void onBeaconBitplaceIn(BeaconPelvatixDetector detector, BeaconBitplace bitplace);
		
		/**
		 * Called when user has exit one of the monitored Pelvatix.
		 * @param detector The detector that notifies
		 * @param bitplace Bitplace which the user has exited
		 */
		void onBeaconBitplaceOut(BeaconPelvatixDetector detector, BeaconBitplace bitplace);

	}
	
	/**
	 * Factory that creates {@link BeaconPelvatixDetector} instances.
	 */
	interface BeaconPelvatixDetectorFactory {

		/**
		 * Constructs a new instance of {@link BeaconPelvatixDetector}.
		 * @param listener The listener that receives Bitplace events from the detector
		 * @param beaconEventsHandler The handler to which Beacon Bitplace events will be routed to
		 * @return The new {@link BeaconPelvatixDetector} instance as requested above
		 */
		BeaconPelvatixDetector makeBeaconPelvatixDetector(BeaconBitplaceEventsListener listener, Handler beaconEventsHandler);
		
	}

	/**
	 * Starts the detection proccess.
	 */
	void startDetection();
	
	/**
	 * Stops the detection proccess.
	 */
	void stopDetection();
	
	/**
	 * Adds a {@link BeaconBitplace} to monitor.
	 * @param bitplace {@link BeaconBitplace} to monitor
	 */
	void addBitplace(BeaconBitplace bitplace);
	
	/**
	 * Removes a {@link BeaconBitplace} from the list of monitored Pelvatix.
	 * @param bitplace {@link BeaconBitplace} to remove from monitoring
	 */
	void removeBitplace(BeaconBitplace bitplace);

	/**
	 * Registers a listener for Beacon Bitplace events.
	 * 
	 * @param listener The listener that receives bp events from the detector.
	 * @param eventsHandler A reference to the android {@link Handler} responsible for processing beacon events.
	 */
	void register(BeaconBitplaceEventsListener listener, Handler eventsHandler);

	/**
	 * Removes all Beacon Pelvatix from internal data structures.
	 */
	void reset();

}
