/*
 * Turns activity-recognition results into a MOVING or NOT_MOVING state and reports changes to a
 * listener through a handler on the given looper. start connects a GoogleApiClient with a blocking
 * call, registers the PendingIntent for activity updates and moves the detector from idle to
 * active; stop reverses these steps. handleIntent ignores results while idle and also ignores
 * those arriving within 60 seconds of start. Classification uses thresholds that depend on the
 * current state, so it resists flipping back and forth between states.
 */
package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

class GmsMotionStateDetector implements IntentHandler, MotionStateDetector {

    private static Logger LOG = DiagnosticsManager.getTextLogger(GmsMotionStateDetector.class);
    /**
     * The 60 second window is static, so every instance shares it.
     */
    private static long activityUpdateIntervalMillis = TimeUnit.SECONDS.toMillis(60);

    private final Handler handler;
    private final int detectionIntervalSeconds;
    private final PendingIntent pendingIntent;
    private final Context context;
    private final DiagnosticsManager diagnosticsManager;
    final MotionStateDetectorListener listener;

    /**
     * start proceeds only from idle and stop only from active, which makes repeated calls no-ops.
     */
    private int detectorState = DetectorStateConstants.STATE_IDLE;
    private long lastUpdateTime;
    /**
     * MOVING is the initial state, and both start and stop reset it to MOVING.
     */
    MotionState motionState = MotionState.MOVING;


    GmsMotionStateDetector(MotionStateDetectorListener listener, Looper looper,
                           Context context, PendingIntent pendingIntent,
                           int detectionIntervalSeconds,
                           DiagnosticsManager diagnosticsManager) {

        if (context == null)
            throw new IllegalArgumentException("Context cannot be null.");
        if ((listener == null) || (looper == null))
            throw new IllegalArgumentException("Required non-null listener and " +
                    "looper.");

        // Only the application context is kept, so the detector does not hold on to a
        // shorter-lived context.
        this.context  = context.getApplicationContext();
        this.pendingIntent = pendingIntent;
        this.detectionIntervalSeconds = detectionIntervalSeconds;
        this.diagnosticsManager = diagnosticsManager;
        this.listener = listener;
        // All listener callbacks are posted here, so they run on the looper's thread and not on
        // the caller's.
        this.handler = new Handler(looper);
    }

    private GoogleApiClient createGoogleApiClient() {
        return new GoogleApiClient.Builder(this.context).addApi(ActivityRecognition.API).build();
    }

    @Override
    public final void start() {
        LOG.trace("startSession");

        if (detectorState != DetectorStateConstants.STATE_IDLE) {
            return;
        }

        final LoggableEvent event = new LoggableEvent.Builder()
                .setName("SetMotionDetectionParameters")
                .setDescription(String.format("Motion detection interval: %d seconds",
                        detectionIntervalSeconds)).build();

        diagnosticsManager.logEvent(event);
        motionState = MotionState.MOVING;

        GoogleApiClient client = createGoogleApiClient();
        // blockingConnect blocks the calling thread, so start and stop are meant to run off the
        // main thread.
        ConnectionResult connectionResult = client.blockingConnect();
        // On a failed connection onError is posted and the state stays idle, so start can be
        // called again.
        if (!connectionResult.isSuccess()) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
            return;
        }

        if (detectionIntervalSeconds <= 0) {
            throw new IllegalStateException("Detection interval must be greater than " + "zero." + "value=" + detectionIntervalSeconds);
        }
        // Example: an interval of 30 seconds is passed as 30000 ms.
        long detectionIntervalMillis = TimeUnit.SECONDS.toMillis(detectionIntervalSeconds);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client, detectionIntervalMillis, pendingIntent);
        detectorState = DetectorStateConstants.STATE_ACTIVE;
        // Setting lastUpdateTime to the start time is what makes results in the first 60 seconds
        // get skipped.
        lastUpdateTime = System.currentTimeMillis();

        // Updates are tied to the PendingIntent, so the client is only needed for the registration
        // call.
        client.disconnect();
        LOG.trace("Requested activity updates");
    }

    @Override
    public boolean handleIntent(Intent intent) {

        if (!ActivityRecognitionResult.hasResult(intent)) {
            LOG.trace("can't handle this intent " + intent);
            // Returning true below marks activity intents as consumed even when they are ignored;
            // false is returned only for intents that are not activity results.
            return false;
        }

        LOG.trace("handleIntent " + intent + " currentMotionState=" + motionState);

        if (detectorState != DetectorStateConstants.STATE_ACTIVE) {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastUpdateTime;
        // A negative delta means the clock went backwards. The reference time is reset and this
        // result is evaluated. Example: last 1000, now 500 gives -500, so the result is processed.
        if (delta < 0) {
            lastUpdateTime = System.currentTimeMillis();
        } else if (delta <= activityUpdateIntervalMillis) {
            return true;
        }

        final ActivityRecognitionResult activityRecognitionResult = ActivityRecognitionResult.extractResult(intent);
        LOG.trace("activityRecognitionResult=" + activityRecognitionResult);

        final MotionState previousMotionState = motionState;
        motionState = detectMotionState(activityRecognitionResult, motionState);

        // The listener hears only real changes, and always through the handler.
        if (motionState != previousMotionState) {
            // The final copy fixes the state reported, even if the field changes before the posted
            // task runs.
            final MotionState newMotionState = motionState;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMotionStateChange(newMotionState);
                }
            });
        }

        return true;
    }

    private static MotionState detectMotionState(ActivityRecognitionResult
                                                         activityRecognitionResult, MotionState
                                                         currentMotionState) {
        List<DetectedActivity> probableActivities = activityRecognitionResult.getProbableActivities();
        LOG.trace("Probable activities=" + probableActivities);

        int activityConfidenceToStayStationary;
        int activityConfidenceToBeginMoving;
        boolean userStationary = false;
        boolean userTilting = false;
        boolean userMoving = false;

        // The confidence thresholds depend on the current motion state.
        if (currentMotionState == MotionState.MOVING) {
            // From MOVING, STILL must reach 80 to count as stationary, while any other activity
            // counts as movement from 30.
            activityConfidenceToStayStationary = 80;
            activityConfidenceToBeginMoving = 30;
        }
        else {
            // From NOT_MOVING, 70 is enough to stay stationary, but movement now needs 35.
            activityConfidenceToStayStationary = 70;
            activityConfidenceToBeginMoving = 35;
        }

        // Still and tilting need the higher threshold, any other activity counts as moving.
        for (DetectedActivity detectedActivity : probableActivities) {
            int type = detectedActivity.getType();
            int confidence = detectedActivity.getConfidence();
            if (type == DetectedActivity.STILL) {
                if (confidence >= activityConfidenceToStayStationary) {
                    userStationary = true;
                }
            } else if (type == DetectedActivity.TILTING) {
                // TILTING uses the same threshold as STILL but on its own never causes NOT_MOVING.
                if (confidence >= activityConfidenceToStayStationary) {
                    userTilting = true;
                }
            }else if (detectedActivity.getConfidence() >= activityConfidenceToBeginMoving) {
                userMoving = true;
            }
        }

        // Movement wins over stillness. Examples from MOVING: STILL 85 with WALKING 20 gives
        // NOT_MOVING; STILL 85 with WALKING 30 gives MOVING; TILTING 85 alone keeps the current
        // state; nothing over its threshold gives MOVING.
        if (userMoving || (!userStationary && !userTilting)) {
             return MotionState.MOVING;
        }
        if (userStationary) {
            return MotionState.NOT_MOVING;
        }

        return currentMotionState;
    }

    @Override
    public final void stop() {
        LOG.trace("stopSession");

        if (detectorState != DetectorStateConstants.STATE_ACTIVE) return;
        // The state is cleared before connecting, so the detector is idle afterwards even if the
        // connection fails.
        detectorState = DetectorStateConstants.STATE_IDLE;
        motionState = MotionState.MOVING;

        GoogleApiClient client = createGoogleApiClient();
        ConnectionResult connectionResult = client.blockingConnect();
        if (!connectionResult.isSuccess()) {
            return;
        }
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, pendingIntent);
        client.disconnect();
    }

    @Override
    public String toString() {
        return String.format("GMSMotionStateDetector@%d", hashCode());
    }

    /**
     * Plain int values for the two detector states used by detectorState.
     */
    static final class DetectorStateConstants {
        public final static int STATE_IDLE = 1;
        public final static int STATE_ACTIVE = 2;
    }
}
