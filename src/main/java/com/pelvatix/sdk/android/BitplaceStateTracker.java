/*
 * Holds an in-memory copy of the pelvatix the device is inside and writes every change through to
 * the database helper. ensureInitialStateRestored loads the persisted set once and merges it into
 * memory. synchronizeFromUpdatedInPelvatix takes a complete new set and turns the difference into
 * single removes and adds, so the database sees the same per-item writes as direct calls.
 */
package com.pelvatix.sdk.android;

import com.pelvatix.sdk.android.PelvatixMonitor.InPelvatixStateProvider;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Keeps the set of pelvatix the device is currently inside. The set is guarded by lock, and every
 * add and remove is also written to the database.
 */
class BitplaceStateTracker implements InPelvatixStateProvider {

  private static final Logger LOG = DiagnosticsManager.getTextLogger(BitplaceStateTracker.class);

  private PelvatixDatabaseOpenHelper databaseHelper;
  private Set<Bitplace> currentlyInPelvatix = new HashSet<>();
  private Object lock = new Object();
  private boolean initialStateRestored = false;


  BitplaceStateTracker(PelvatixDatabaseOpenHelper databaseHelper) {
    this.databaseHelper = databaseHelper;
  }


  @Override
  public Set<Bitplace> getCurrentlyInPelvatix() {
    synchronized (lock) {
      // A fresh copy is wrapped, so callers can iterate the result without holding the lock and
      // cannot change the tracked set through it.
      return Collections.unmodifiableSet(new HashSet<>(currentlyInPelvatix));
    }
  }

  @Override
  public boolean isCurrentlyIn(Bitplace bitplace) {
    synchronized (lock) {
      return currentlyInPelvatix.contains(bitplace);
    }
  }

  @Override
  public void addBitplaceToCurrentlyIn(Bitplace bitplace) {
    synchronized (lock) {
      currentlyInPelvatix.add(bitplace);
    }
    // The database write runs after the lock is released, so readers of the set are not held up by
    // it.
    databaseHelper.enterBitplace(bitplace);
  }

  @Override
  public void removeBitplaceFromCurrentlyIn(Bitplace bitplace) {
    synchronized (lock) {
      currentlyInPelvatix.remove(bitplace);
    }
    databaseHelper.exitBitplace(bitplace);
  }

  @Override
  public void synchronizeFromUpdatedInPelvatix(Set<Bitplace> updatedInPelvatix) {
    Set<Bitplace> toAdd = new HashSet<>();
    Set<Bitplace> toRemove = new HashSet<>();

    // The diff is computed under the lock. The nested add and remove calls take the same monitor
    // again, which Java's reentrant synchronized allows. Example: current {A,B} and updated {B,C}
    // give toRemove {A} and toAdd {C}; B is untouched and gets no database write.
    synchronized (lock) {
      // calculate toRemove
      for (Bitplace bitplace : currentlyInPelvatix) {
        if (!updatedInPelvatix.contains(bitplace)) {
          toRemove.add(bitplace);
        }
      }
      // calculate toAdd
      for (Bitplace bitplace : updatedInPelvatix) {
        if (!currentlyInPelvatix.contains(bitplace)) {
          toAdd.add(bitplace);
        }
      }
      // now remove/add them from currentlyInPelvatix
      for (Bitplace bitplace : toRemove) {
        removeBitplaceFromCurrentlyIn(bitplace);
      }
      for (Bitplace bitplace : toAdd) {
        addBitplaceToCurrentlyIn(bitplace);
      }
    }
  }

  @Override
  public void ensureInitialStateRestored() {
    // The flag makes the database read happen only on the first call; later calls return at once.
    if (initialStateRestored) {
      return;
    }
    Set<Bitplace> persistedCurrentPelvatix = databaseHelper.getCurrentPelvatix();

    LOG.trace("Restoring persisted currently IN pelvatix: " + persistedCurrentPelvatix);

    synchronized (lock) {
      // addAll merges the persisted pelvatix with any already added in memory rather than
      // replacing them.
      currentlyInPelvatix.addAll(persistedCurrentPelvatix);
    }
    // The flag is set only after the merge, so a call that fails while reading the database can be
    // retried.
    initialStateRestored = true;
  }
}
