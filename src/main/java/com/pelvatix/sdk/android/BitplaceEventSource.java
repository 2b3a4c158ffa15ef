package com.pelvatix.sdk.android;

import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;

import java.util.Collection;
import java.util.Set;

/**
 * Gives the pending bitplace events and the pelvatix currently inside.
 */
interface BitplaceEventSource {
  Collection<BitplaceEvent> getPendingEvents();
  Set<Bitplace> getInPelvatix();
}
