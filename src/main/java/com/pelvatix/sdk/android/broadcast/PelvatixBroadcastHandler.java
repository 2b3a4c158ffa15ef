/*
 * Callback that receives each typed value a broadcast receiver extracts.
 */
package com.pelvatix.sdk.android.broadcast;

public interface PelvatixBroadcastHandler<T> {
    public void onReceivedBroadcast(final T response);
}
