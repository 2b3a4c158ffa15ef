package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: the outcome of connecting to the Play services
 * host program, which is absent here.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
