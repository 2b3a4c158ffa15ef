package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Stand-in for the Radius Networks iBeacon library's IBeaconConsumer: what binds to the beacon
 * manager and is told when the beacon service is connected.
 */
public interface IBeaconConsumer {

    void onIBeaconServiceConnect();

    Context getApplicationContext();

    /**
     * IBeaconManager here never calls this or unbindService.
     */
    boolean bindService(Intent intent, ServiceConnection connection, int flags);

    void unbindService(ServiceConnection connection);
}
