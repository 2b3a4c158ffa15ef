package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' ActivityRecognitionResult: the activities a device detected. It
 * travels in an intent as a Serializable extra under EXTRA_RESULT, e.g.
 * intent.putExtra(ActivityRecognitionResult.EXTRA_RESULT, result).
 */
public final class ActivityRecognitionResult implements Serializable {

    public static final String EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    public static boolean hasResult(Intent intent) {
        // Only a Serializable extra is read here, whereas Play services' result class is
        // Parcelable.
        return intent != null && intent.getSerializableExtra(EXTRA_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult" + probableActivities;
    }
}
