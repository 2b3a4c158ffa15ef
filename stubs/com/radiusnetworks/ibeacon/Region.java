package com.radiusnetworks.ibeacon;

import java.util.regex.Pattern;

/**
 * Stand-in for the Radius Networks iBeacon library's Region: beacons matching a proximity UUID,
 * major and minor (null matches any), known by its unique id. A malformed proximity UUID is
 * rejected with an IllegalArgumentException.
 */
public class Region {

    private static final Pattern UUID_FORMAT = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        if (proximityUuid != null && !UUID_FORMAT.matcher(proximityUuid).matches()) {
            throw new IllegalArgumentException("Malformed proximity UUID: " + proximityUuid);
        }
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "Region{" + uniqueId + " " + proximityUuid + " " + major + " " + minor + "}";
    }
}
