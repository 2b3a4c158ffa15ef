package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' activity recognition API. Requests are accepted; the results a
 * device would deliver reach the app as intents to the PendingIntent's service carrying an
 * ActivityRecognitionResult (see ActivityRecognitionResult.EXTRA_RESULT), which a test or the
 * example sends itself.
 */
public final class ActivityRecognitionApi {

    ActivityRecognitionApi() {
    }

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
        // The arguments are ignored and nothing is scheduled here, whereas Play services would
        // deliver detections to callbackIntent.
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return new PendingResult<>(new Status(0));
    }
}
