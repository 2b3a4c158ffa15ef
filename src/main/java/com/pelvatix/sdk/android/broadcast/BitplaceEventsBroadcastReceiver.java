/*
 * Delivers bitplace events to a caller's handler: registerWithHandler builds a receiver for the
 * service's event-notification action, construction alone starts listening, and each broadcast's
 * event parcelable reaches the handler until unregister is called.
 */
package com.pelvatix.sdk.android.broadcast;

import android.content.Context;
import android.os.Bundle;

import com.pelvatix.sdk.android.PelvatixService;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;

public class BitplaceEventsBroadcastReceiver extends BaseBroadcastReceiver<BitplaceEvent> {
    protected BitplaceEventsBroadcastReceiver(
            final Context context,
            final String intentAction,
            final PelvatixBroadcastHandler<BitplaceEvent> callbackHandler) {
        super(context, intentAction, callbackHandler);
    }

    @Override
    protected BitplaceEvent extractReturnedData(final Bundle extras) {
        // Bundle.getParcelable returns null when the key is absent, and that null is passed to the
        // handler.
        return extras.getParcelable(PelvatixService.Extra.BITPLACE_EVENT.fullName());
    }

    public static BitplaceEventsBroadcastReceiver registerWithHandler(
            final Context context, PelvatixBroadcastHandler<BitplaceEvent> callbackHandler) {
        final String intentAction = PelvatixService.BroadcastAction.BITPLACE_EVENT_NOTIFICATION.fullName();
        return new BitplaceEventsBroadcastReceiver(context, intentAction, callbackHandler);
    }
}
