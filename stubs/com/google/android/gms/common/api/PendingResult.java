package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' PendingResult: the result of a Play services call. The stand-ins
 * complete their calls at once, so await() returns the result directly.
 */
public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
