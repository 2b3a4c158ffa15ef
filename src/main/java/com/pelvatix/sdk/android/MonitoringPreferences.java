package com.pelvatix.sdk.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable set of monitoring options, created through Builder. It implements Parcelable so the
 * whole set can travel in a Bundle or Intent.
 */
public class MonitoringPreferences implements Parcelable {

    /**
     * Value of mock locations policy with no mock location filtering flags set.
     */
    @Deprecated
    public static final int MOCK_LOCATIONS_POLICY_MOST_RESTRICTIVE = 0;
    /**
     * Value of mock locations policy with no mock location filtering flags set.
     */
    public static final int MOCK_LOCATIONS_POLICY_ALLOW = 0;
    /**
     * Default value of mock locations policy: locations explicitly marked as mock by Google Play
     * services are ignored.
     */
    public static final int MOCK_LOCATIONS_POLICY_DEFAULT = 1;
    /**
     * Mock locations policy flag: all locations are ignored while mock locations are allowed.
     */
    public static final int MOCK_LOCATIONS_POLICY_IGNORE_ALL_WHEN_ALLOW_MOCK_LOCATIONS_SETTING_ON = 2;
    /**
     * Mock locations policy flag: locations explicitly marked as mock by Google Play services are
     * ignored.
     */
    public static final int MOCK_LOCATIONS_POLICY_IGNORE_PLAY_SERVICES_MOCK_LOCATIONS = 1;
    /**
     * Monitoring mode flag enabling monitoring of geo Pelvatix.
     */
    public static final int MONITORING_MODE_GEO_PELVATIX = 1;
    /**
     * Monitoring mode flag enabling monitoring of beacon Pelvatix.
     */
    public static final int MONITORING_MODE_BEACON_PELVATIX = 2;
    /**
     * Value of geo Pelvatix monitoring method, meaning geo Pelvatix will be monitored using
     * Android's standard location manager.
     */
    public static final int MONITORING_METHOD_STANDARD_LOCATION_MANAGER = 0;
    /**
     * Value of geo Pelvatix monitoring method, meaning geo Pelvatix will be monitored using
     * Google Play services location tracking.
     */
    public static final int MONITORING_METHOD_GOOGLE_MOBILE_SERVICES_LOCATION_TRACKING = 1;
    /**
     * Value of cell info include policy, meaning the GSM cell ID will be sent on Bitplace events.
     */
    public static final int CELL_INFO_GSM_CID = 1;
    /**
     * Value of cell info include policy, meaning no cell info will be sent on Bitplace events.
     */
    public static final int CELL_INFO_NONE = 0;
    /**
     * Parcelable requires this CREATOR. Unparcelling goes through the Parcel constructor, which
     * must read fields in the same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<MonitoringPreferences> CREATOR =
            new Parcelable.Creator<MonitoringPreferences>() {
                @Override
                public MonitoringPreferences createFromParcel(Parcel in) {
                    return new MonitoringPreferences(in);
                }

                @Override
                public MonitoringPreferences[] newArray(int size) {
                    return new MonitoringPreferences[size];
                }
            };
    /**
     * Bit mask of MONITORING_MODE_* flags. For example, 1 means geo only, 2 means beacons only,
     * and 3 means both.
     */
    private final int monitoringMode;
    private final int geoPelvatixMonitoringMethod;
    /**
     * Bit mask of MOCK_LOCATIONS_POLICY_* flags. DEFAULT equals the Play services flag (1), and 3
     * sets both flags. ALLOW and the deprecated MOST_RESTRICTIVE are both 0 and cannot be told
     * apart.
     */
    private final int mockLocationsPolicy;
    private final int activityDetectionUpdateIntervalSeconds;
    private final int periodBetweenBeaconScansMillis;
    private final int beaconScanLengthMillis;
    private final int sendCellInfoOnBitplaceEvents;

    interface PreferencesProvider {

        MonitoringPreferences getPreferences();

    }

    /**
     * Copies the builder's values when build() runs, so later builder changes never reach this
     * instance.
     */
    private MonitoringPreferences(Builder builder) {
        monitoringMode = builder.getMonitoringMode();
        geoPelvatixMonitoringMethod = builder.getGeoPelvatixMonitoringMethod();
        mockLocationsPolicy = builder.getMockLocationsPolicy();
        activityDetectionUpdateIntervalSeconds = builder.getActivityDetectionUpdateIntervalSeconds();
        periodBetweenBeaconScansMillis = builder.getPeriodBetweenBeaconScansMillis();
        beaconScanLengthMillis = builder.getBeaconScanLengthMillis();
        sendCellInfoOnBitplaceEvents = builder.getSendCellInfoOnBitplaceEvents();
    }

    /**
     * Gets geo Pelvatix monitoring method.
     *
     * @return geo Pelvatix monitoring method.
     */
    public int getGeoPelvatixMonitoringMethod() {
        return geoPelvatixMonitoringMethod;
    }

    /**
     * Gets mock locations policy.
     *
     * @return mock locations policy.
     */
    public int getMockLocationsPolicy() {
        return mockLocationsPolicy;
    }

    /**
     * Gets activity detection interval.
     *
     * @return activity detection interval.
     */
    public int getActivityDetectionUpdateIntervalSeconds() {
        return activityDetectionUpdateIntervalSeconds;
    }

    /**
     * Gets Pelvatix types for which monitoring should be started.
     *
     * @return Pelvatix monitoring mode
     */
    public int getMonitoringMode() {
        return monitoringMode;
    }

    /**
     * Get period between beacon scans.
     *
     * @return period between beacon scans in milliseconds.
     */
    public int getPeriodBetweenBeaconScansMillis() {
        return periodBetweenBeaconScansMillis;
    }

    /**
     * Gets length of a single scan.
     *
     * @return scan length in milliseconds.
     */
    public int getBeaconScanLengthMillis() {
        return beaconScanLengthMillis;
    }

    /**
     * Get cell info include policy.
     *
     * @return either {@link MonitoringPreferences#CELL_INFO_NONE} or {@link
     * MonitoringPreferences#CELL_INFO_GSM_CID}.
     */
    public int getSendCellInfoOnBitplaceEvents() {
        return sendCellInfoOnBitplaceEvents;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Uses the platform line separator, so the text differs between systems.
        final String nl = System.getProperty("line.separator");
        sb.append(getClass().getName() + " {" + nl);

        // The mode is printed as two booleans, so bits other than 1 and 2 do not show up in this
        // text.
        final boolean geoEnabled = (this.monitoringMode & MONITORING_MODE_GEO_PELVATIX) != 0;
        final boolean beaconEnabled = (this.monitoringMode & MONITORING_MODE_BEACON_PELVATIX) != 0;

        sb.append(String.format(" monitoring mode: geo=%b, beacons=%b%s",
                geoEnabled,
                beaconEnabled,
                nl));

        // The geo method is printed only when the geo flag is set. Beacon timings likewise appear
        // only when the beacon flag is set.
        if (geoEnabled) {
            // Kept when the stored method is neither of the two known constants.
            String geoMonitoringMethodOptionText = "unknown - this should not happen";
            switch (geoPelvatixMonitoringMethod) {
                case MONITORING_METHOD_STANDARD_LOCATION_MANAGER:
                    geoMonitoringMethodOptionText = "standard location manager";
                    break;
                case MONITORING_METHOD_GOOGLE_MOBILE_SERVICES_LOCATION_TRACKING:
                    geoMonitoringMethodOptionText = "Google Play services";
                    break;
            }

            sb.append(String.format(" geo monitoring method = %s%s",
                    geoMonitoringMethodOptionText,
                    nl));
        }

        // Each policy flag is tested on its own, so a value of 3 prints true for both.
        sb.append(String.format(" mock locations policy: ignore explicit GMS mock locations = %b, ignore all locations when mock locations are allowed = %b%s",
                (mockLocationsPolicy & MOCK_LOCATIONS_POLICY_IGNORE_PLAY_SERVICES_MOCK_LOCATIONS) != 0,
                (mockLocationsPolicy & MOCK_LOCATIONS_POLICY_IGNORE_ALL_WHEN_ALLOW_MOCK_LOCATIONS_SETTING_ON) != 0,
                nl));

        if (beaconEnabled) {
            sb.append(String.format(" period between beacon scans = %d milliseconds%s",
                    periodBetweenBeaconScansMillis,
                    nl));
            sb.append(String.format(" beacon scan length = %d milliseconds%s",
                    beaconScanLengthMillis,
                    nl));
        }

        sb.append(String.format(" send cell ID on bitplace events = %b%s",
                CELL_INFO_GSM_CID == sendCellInfoOnBitplaceEvents,
                nl));

        sb.append("}");
        return sb.toString();
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the parcel layout. A new field must go in at the same position here and
     * in the Parcel constructor, or every later field is read wrong.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(monitoringMode);
        dest.writeInt(geoPelvatixMonitoringMethod);
        dest.writeInt(mockLocationsPolicy);
        dest.writeInt(activityDetectionUpdateIntervalSeconds);
        dest.writeInt(periodBetweenBeaconScansMillis);
        dest.writeInt(beaconScanLengthMillis);
        dest.writeInt(sendCellInfoOnBitplaceEvents);
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private MonitoringPreferences(Parcel in) {
        monitoringMode = in.readInt();
        geoPelvatixMonitoringMethod = in.readInt();
        mockLocationsPolicy = in.readInt();
        activityDetectionUpdateIntervalSeconds = in.readInt();
        periodBetweenBeaconScansMillis = in.readInt();
        beaconScanLengthMillis = in.readInt();
        sendCellInfoOnBitplaceEvents = in.readInt();
    }

    /**
     * Builder class to encapsulate construction of Pelvatix monitoring preferences.
     */
    public static class Builder {

        /**
         * Defaults: geo and beacons both on (1 | 2 = 3), standard location manager, Play services
         * mock locations ignored, 60 s activity interval, a scan every 7000 ms lasting 1100 ms,
         * and no cell info.
         */
        private int monitoringMode = MONITORING_MODE_GEO_PELVATIX | MONITORING_MODE_BEACON_PELVATIX;
        private int geoPelvatixMonitoringMethod = MONITORING_METHOD_STANDARD_LOCATION_MANAGER;
        private int mockLocationsPolicy = MOCK_LOCATIONS_POLICY_DEFAULT;
        private int activityDetectionUpdateIntervalSeconds = 60;
        private int periodBetweenBeaconScansMillis = 7000;
        private int beaconScanLengthMillis = 1100;
        private int sendCellInfoOnBitplaceEvents = CELL_INFO_NONE;

        /**
         * Sets monitoring mode. Mode should be equal to one of {@link
         * MonitoringPreferences#MONITORING_MODE_GEO_PELVATIX} or {@link MonitoringPreferences#MONITORING_MODE_BEACON_PELVATIX} or
         * a bitwise combination
         *
         * @param monitoringMode monitoring mode.
         * @return reference to self.
         */
        public Builder setMonitoringMode(int monitoringMode) {
            // Stored as given with no checks. 0 enables neither kind of monitoring, and unknown
            // bits are kept.
            this.monitoringMode = monitoringMode;
            return this;
        }

        /**
         * This and the other package-private getters let the private MonitoringPreferences
         * constructor read the builder's current values.
         */
        final int getMonitoringMode() {
            return monitoringMode;
        }

        /**
         * Sets geo Pelvatix monitoring method.
         *
         * @param geoPelvatixMonitoringMethod geo Pelvatix monitoring method.
         * @return reference to self.
         */
        public Builder setGeoPelvatixMonitoringMethod(int geoPelvatixMonitoringMethod) {
            this.geoPelvatixMonitoringMethod = geoPelvatixMonitoringMethod;
            return this;
        }

        final int getGeoPelvatixMonitoringMethod() {
            return geoPelvatixMonitoringMethod;
        }

        /**
         * Sets mock locations policy.
         *
         * @param mockLocationsPolicy mock locations policy.
         * @return reference to self.
         */
        public Builder setMockLocationsPolicy(int mockLocationsPolicy) {
            this.mockLocationsPolicy = mockLocationsPolicy;
            return this;
        }

        final int getMockLocationsPolicy() {
            return mockLocationsPolicy;
        }

        /**
         * Sets activity detection change update interval in seconds.
         *
         * @param activityDetectionUpdateIntervalSeconds activity detection change update interval.
         * @return reference to self.
         */
        public Builder setActivityDetectionUpdateIntervalSeconds(int activityDetectionUpdateIntervalSeconds) {
            this.activityDetectionUpdateIntervalSeconds = activityDetectionUpdateIntervalSeconds;
            return this;
        }

        final int getActivityDetectionUpdateIntervalSeconds() {
            return activityDetectionUpdateIntervalSeconds;
        }

        /**
         * Sets period between beacon scans.
         * <p><b>Default value: 7000 milliseconds (7 seconds).</b></p>
         *
         * @param periodBetweenBeaconScansMillis period between beacon scans in milliseconds.
         * @return reference to self.
         */
        public Builder setPeriodBetweenBeaconScansMillis(int periodBetweenBeaconScansMillis) {
            // Not checked here. Negative beacon timings are rejected only when
            // RadiusBeaconPelvatixDetector is constructed.
            this.periodBetweenBeaconScansMillis = periodBetweenBeaconScansMillis;
            return this;
        }

        final int getPeriodBetweenBeaconScansMillis() {
            return periodBetweenBeaconScansMillis;
        }

        /**
         * Sets length of a single scan.
         * <p><b>Default value: 1100 milliseconds (1.1 seconds).</b></p>
         *
         * @param beaconScanLengthMillis scan length in milliseconds.
         * @return reference to self.
         */
        public Builder setBeaconScanLengthMillis(int beaconScanLengthMillis) {
            this.beaconScanLengthMillis = beaconScanLengthMillis;
            return this;
        }

        final int getBeaconScanLengthMillis() {
            return beaconScanLengthMillis;
        }

        /**
         * Sets cell info include policy.
         * <br/>
         * <p><b>Default value: {@link MonitoringPreferences#CELL_INFO_NONE} (cell info will not be included).</b></p>
         * <p>
         *
         * @param sendCellInfoOnBitplaceEvents either {@link MonitoringPreferences#CELL_INFO_GSM_CID} or {@link
         *                                     MonitoringPreferences#CELL_INFO_NONE}.
         * @return reference to self.
         */
        public Builder setSendCellInfoOnBitplaceEvents(int sendCellInfoOnBitplaceEvents) {
            this.sendCellInfoOnBitplaceEvents = sendCellInfoOnBitplaceEvents;
            return this;
        }

        final int getSendCellInfoOnBitplaceEvents() {
            return sendCellInfoOnBitplaceEvents;
        }

        /**
         * Builds monitoring preferences using current setup.
         *
         * @return monitoring preferences.
         */
        public MonitoringPreferences build() {
            // Each call returns a new instance, so one builder can be reused for several builds.
            return new MonitoringPreferences(this);
        }
    }
}
