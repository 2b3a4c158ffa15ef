/*
 * Holds a context and PendingIntent given at construction and builds a GmsMotionStateDetector on
 * each call. It combines them with the caller's listener, looper and diagnostics and with the
 * activity detection interval in seconds read from the monitoring preferences.
 */
package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

class MotionStateDetectorFactory {

    private final Context context;
    private final PendingIntent pendingIntent;

    public MotionStateDetector createMotionStateDetector(
            MotionStateDetector.MotionStateDetectorListener motionStateDetectorListener,
            Looper detectorIntentServiceLooper,
            MonitoringPreferences monitoringPreferences,
            DiagnosticsManager diagnosticsManager) {
        // Each call returns a new detector, and all detectors from one factory share the same
        // PendingIntent.
        return new GmsMotionStateDetector(
                motionStateDetectorListener,
                detectorIntentServiceLooper,
                context,
                pendingIntent,
                monitoringPreferences.getActivityDetectionUpdateIntervalSeconds(),
                diagnosticsManager);
    }


    MotionStateDetectorFactory(Context context, PendingIntent pendingIntent) {
        this.context = context;
        this.pendingIntent = pendingIntent;
    }




}
