/*
 * Extends TrackingRegion with a fixed cache id and a settable retrieval date. A region can be
 * built in three ways: from explicit pelvatix lists, from coordinates with empty lists that
 * addPelvatix fills afterwards, or from an existing TrackingRegion, which gives cache id 0 and no
 * date.
 */
package com.pelvatix.sdk.android.datatypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CacheTrackingRegion extends TrackingRegion {

    /**
     * Stays null unless it is set; of the constructors, only the five-argument one sets it.
     */
    private Date dateRetrieved;

    /**
     * Fixed at construction; the copy constructor always uses 0.
     */
    private final long cacheId;

    public CacheTrackingRegion(
        List<UpdateRegionBitplace> geoPelvatix,
        List<UpdateRegionBitplace> beaconPelvatix,
        double latitude,
        double longitude,
        double radiusMeters,
        long cacheId) {
        super(geoPelvatix, beaconPelvatix, latitude, longitude, radiusMeters);
        this.cacheId = cacheId;
    }

    public CacheTrackingRegion(final double latitude,
                               final double longitude,
                               final double radiusMeters,
                               final long cacheId,
                               final Date dateRetrieved) {
        // Starts with no pelvatix; addPelvatix can add them later.
        this(new ArrayList<UpdateRegionBitplace>(0), new ArrayList<UpdateRegionBitplace>(0), latitude, longitude, radiusMeters, cacheId);
        this.setDateRetrieved(dateRetrieved);
    }

    /**
     * Copies the coordinates and passes on the lists as the other region's getters return them;
     * dateRetrieved stays null.
     */
    public CacheTrackingRegion(final TrackingRegion trackingRegion) {
        this(trackingRegion.getGeoPelvatix(),
             trackingRegion.getBeaconPelvatix(),
             trackingRegion.getLatitude(),
             trackingRegion.getLongitude(),
             trackingRegion.getRadius(),
             0L);
    }

    public Date getDateRetrieved() {
        return this.dateRetrieved;
    }

    public void setDateRetrieved(final Date dateRetrieved) {
        this.dateRetrieved = dateRetrieved;
    }

    public long getCacheId() { return this.cacheId; }

    public void addPelvatix(Collection<Bitplace> pelvatix) {
        for(Bitplace bitplace : pelvatix) {
            UpdateRegionBitplace updateRegionBitplace = new UpdateRegionBitplace(bitplace);
            // Chooses by runtime class: BeaconBitplace or any subclass goes to the beacon list,
            // and every other Bitplace goes to the geo list.
            List<UpdateRegionBitplace> bitplaceList = BeaconBitplace.class.isAssignableFrom(bitplace.getClass())
                ? this.getBeaconPelvatix()
                : this.getGeoPelvatix();
            // Appends to whichever list the getter returns; a null collection fails at the
            // for-each with NullPointerException.
            bitplaceList.add(updateRegionBitplace);
        }
    }
}
