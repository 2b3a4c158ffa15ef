/*
 * Holds activity type and confidence; Serializable, unlike Play services' Parcelable class.
 */
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Stand-in for Play services' DetectedActivity: one detected activity type with its confidence
 * (0-100).
 */
public final class DetectedActivity implements Serializable {

    public static final int STILL = 3;
    public static final int TILTING = 5;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity{type=" + type + ", confidence=" + confidence + "}";
    }
}
