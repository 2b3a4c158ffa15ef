package com.pelvatix.sdk.android.datatypes;

/**
 * Bit flags that can be combined with OR. A value may hold several types, e.g. ALL_TYPES is 1 | 2
 * = 3.
 */
public class BitplaceType {

    public static int GEO_BITPLACE    = 1;
    public static int BEACON_BITPLACE = 2;
    public static int ALL_TYPES       = (GEO_BITPLACE | BEACON_BITPLACE);

    /**
     * Checks whether both GEO_BITPLACE and BEACON_BITPLACE are included in a bitplace type flag
     *
     * @return true if all the types are included, false otherwise
     */
    public static boolean isAllTypes(int bitplaceType) {
        // True only when both bits are set, e.g. 3. A value of 1 or 2 alone gives false.
        if (hasGeoBitplaceType(bitplaceType) && hasBeaconBitplaceType(bitplaceType)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the GEO_BITPLACE is included in a bitplace type flag
     *
     * @return true if the GEO_BITPLACE is included, false otherwise
     */
    public static boolean hasGeoBitplaceType(int bitplaceType) {
        if((bitplaceType & GEO_BITPLACE) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the BEACON_BITPLACE is included in a bitplace type flag
     *
     * @return true if the BEACON_BITPLACE is included, false otherwise
     */
    public static boolean hasBeaconBitplaceType(int bitplaceType) {
        if((bitplaceType & BEACON_BITPLACE) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether there isn't any bitplace types included
     *
     * @return true if there is not any bitplace type included, false otherwise
     */
    public static boolean hasNoTypes(int bitplaceType) {
        // Only an exact zero counts as "no types". A value such as 4 returns false here and also
        // fails both has-checks.
        if(bitplaceType == 0) {
            return true;
        }
        return false;
    }
}
