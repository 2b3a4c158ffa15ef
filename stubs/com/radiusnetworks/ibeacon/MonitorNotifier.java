package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the Radius Networks iBeacon library's MonitorNotifier: told when the device enters
 * or leaves a monitored region.
 */
public interface MonitorNotifier {

    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
