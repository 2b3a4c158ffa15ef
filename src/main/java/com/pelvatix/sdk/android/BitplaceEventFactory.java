package com.pelvatix.sdk.android;

import android.location.Location;

import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;

import java.util.Date;

/** Creates a {@link BitplaceEvent} given the relevant data and extra information from a {@link CellAttributesProvider}. */
final class BitplaceEventFactory {

    private final CellAttributesProvider cellInfoProvider;

    BitplaceEventFactory(CellAttributesProvider cellInfoProvider) {
        this.cellInfoProvider = cellInfoProvider;
    }

    /** Creates a new BitplaceEvent using the {@link CellAttributesProvider} passed in to the constructor. */
    final BitplaceEvent createEvent(
            BitplaceEvent.EventType eventType,
            Bitplace bitplace,
            Location receivedFromLocation) {
        return createEvent(eventType, bitplace, receivedFromLocation, now());
    }

    /** Creates a new BitplaceEvent using the {@link CellAttributesProvider} passed in to the constructor. */
    final BitplaceEvent createEvent(
            BitplaceEvent.EventType eventType,
            Bitplace bitplace,
            Location receivedFromLocation,
            Date datetime) {
        // Cell attributes are read when the event is built, so each event carries the values
        // current at that moment. A null datetime falls back to the current time.
        return new BitplaceEvent.Builder()
                .setEventType(eventType)
                .setDataFromBitplace(bitplace)
                .setDataFromLocation(receivedFromLocation)
                .setMetadata(cellInfoProvider.getCellAttributes())
                .setDatetime(datetime != null ? datetime : now()).build();
    }

    /**
     * Current wall-clock time. Also used when no datetime is supplied.
     */
    static Date now() {
        return new Date(System.currentTimeMillis());
    }
}
