/*
 * Base for receivers that register themselves on the app-local broadcast bus for one action as
 * soon as they are constructed. Each intent's extras are turned into a typed value through the
 * subclass hook and passed to the caller's handler until unregister is called.
 */
package com.pelvatix.sdk.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

abstract class BaseBroadcastReceiver<T> extends BroadcastReceiver {
    private PelvatixBroadcastHandler<T> handler;

    protected BaseBroadcastReceiver(
            final Context context,
            final String intentAction,
            final PelvatixBroadcastHandler<T> callbackHandler) {
        this.handler = callbackHandler;
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter(intentAction));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        final T result = extractReturnedData(extras);
        if (this.handler != null) {
            this.handler.onReceivedBroadcast(result);
        }
    }

    protected abstract T extractReturnedData(final Bundle extras);

    public void unregister(final Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        // onReceive checks for null, so from here on deliveries notify no one.
        this.handler = null;
    }
}
