/*
 * Decides, for one location fix, which pelvatix the device has left or entered. The constructor
 * copies the fix and the inside set and derives a distance margin from the fix accuracy.
 * getPendingEvents removes from the set each non-beacon bitplace whose center is farther than its
 * radius plus that margin. detectInEvents then adds each non-beacon tracking-region bitplace that
 * is not yet in the set and whose isLocationInside accepts the fix. OUT events come first in the
 * returned list, then IN events, and getInPelvatix exposes the set as changed by that pass.
 */
package com.pelvatix.sdk.android;

import android.location.Location;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Produces OUT events for tracked pelvatix and IN events from the tracking region, updating its
 * set of inside pelvatix as it goes. Beacon pelvatix never produce events here.
 */
class BitplaceEventDetector implements BitplaceEventSource {

    BitplaceEventDetector(Location location, TrackingRegion trackingRegion, Collection<Bitplace> insidePelvatix, BitplaceEventFactory eventFactory) {
        // The location and the inside set are copied, so the caller's objects stay unchanged.
        // getInPelvatix returns the updated copy.
        this.location = new Location(location);
        this.trackingRegion = trackingRegion;
        this.insidePelvatix = new HashSet<Bitplace>(insidePelvatix);
        this.eventFactory = eventFactory;

        // The margin is 2.5 times the accuracy, so an accuracy of 20 gives 50. A reported accuracy
        // of 0 falls back to 50, which gives 125.
        float locationAccuracy = this.location.getAccuracy();
        if (locationAccuracy == 0) {
            locationAccuracy = DEFAULT_LOCATION_ACCURACY;
        }
        this.radiusMargin = RADIUS_COMFORT_MARGIN_IN_ACCURACY * locationAccuracy;
    }

    private final TrackingRegion trackingRegion;
    private final Location location;
    /**
     * Added to each bitplace radius for the OUT test only, so a fix must lie beyond radius plus
     * margin before an OUT is produced.
     */
    private final float radiusMargin;

    @Override
    public final Set<Bitplace> getInPelvatix() {
        return insidePelvatix;
    }

    @Override
    public final Collection<BitplaceEvent> getPendingEvents() {
        logger.info("Checking for bitplace OUT events");

        final Collection<BitplaceEvent> eventsOut = new ArrayList<BitplaceEvent>(insidePelvatix.size());
        // One timestamp is shared by every OUT event of this pass. It stays null when the set is
        // empty, since no event can then be made.
        Date timestamp = insidePelvatix.isEmpty() ? null : BitplaceEventFactory.now();

        for (Iterator<Bitplace> i = insidePelvatix.iterator(); i.hasNext(); ) {
            final Bitplace inside = i.next();

            boolean leavingBitplace = false;

            // isAssignableFrom also matches subclasses of BeaconBitplace, so those are never
            // tested for leaving either.
            if (!BeaconBitplace.class.isAssignableFrom(inside.getClass())) {
                final float distanceToBitplaceCenter = inside.distanceToCenter(location);
                final double thresholdDistance = inside.getRadius() + radiusMargin;
                logger.trace("distanceToBitplaceCenter=" + distanceToBitplaceCenter + " radius=" + inside.getRadius() + " thresholdDistance=" + thresholdDistance);
                // Example: a radius of 100 and a margin of 50 give a threshold of 150, so a
                // distance of 140 keeps the bitplace inside and 151 produces an OUT.
                if (distanceToBitplaceCenter > thresholdDistance) {
                    leavingBitplace = true;
                }
            }

            if (leavingBitplace) {
                eventsOut.add(eventFactory.createEvent(BitplaceEvent.EventType.BitplaceOUT, inside, location, timestamp));
                // Removing through the iterator is what allows the set to change while it is being
                // looped over; removing from the set directly would throw
                // ConcurrentModificationException.
                i.remove();
            }
        }

        // Runs after the OUT loop, so a bitplace removed above is no longer in the set and is
        // checked again for entry.
        Collection<BitplaceEvent> result = detectInEvents();

        List<BitplaceEvent> finalResult = new ArrayList<BitplaceEvent>(eventsOut.size() + result.size());
        finalResult.addAll(eventsOut);
        finalResult.addAll(result);
        return finalResult;
    }

    private Collection<BitplaceEvent> detectInEvents() {
        logger.info("Checking for bitplace IN events");

        List<UpdateRegionBitplace> geoPelvatix = trackingRegion.getGeoPelvatix();
        Collection<BitplaceEvent> result = new ArrayList<BitplaceEvent>();
        Date timestamp = geoPelvatix.isEmpty() ? null : BitplaceEventFactory.now();

        for (UpdateRegionBitplace geo : geoPelvatix) {
            Bitplace bitplace = geo.getBitplace();

            boolean entryDetected = false;
            // Pelvatix already inside are skipped, so an entry is reported once until an OUT
            // removes it.
            if (!insidePelvatix.contains(bitplace)) {
                if (BeaconBitplace.class.isAssignableFrom(bitplace.getClass())) {
                    entryDetected = false;
                } else if (bitplace.isLocationInside(location)) {
                    entryDetected = true;
                }

                if (entryDetected) {
                    // Adding to the set inside the loop also stops a bitplace that appears twice
                    // in the region from producing two IN events.
                    insidePelvatix.add(bitplace);
                    result.add(eventFactory.createEvent(BitplaceEvent.EventType.BitplaceIN, bitplace, location, timestamp));
                }
            }
        }

        return result;
    }

    private final Set<Bitplace> insidePelvatix;
    private final BitplaceEventFactory eventFactory;

    private static final float RADIUS_COMFORT_MARGIN_IN_ACCURACY = 2.5f;
    // Accuracy assumed when the location reports none
    private static final float DEFAULT_LOCATION_ACCURACY = 50.0f;

    private static final Logger logger = DiagnosticsManager.getTextLogger(BitplaceEventDetector.class);
}
