package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: the result of a call to a Play services API; status code 0
 * is success.
 */
public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here, while Play services also treats negative codes as
        // success.
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
