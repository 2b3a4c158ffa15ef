/*
 * Delivers push messages to a caller's handler: registerWithHandler builds a receiver for the
 * service's push-received action, construction alone starts listening, and each broadcast's
 * message parcelable reaches the handler until unregister is called.
 */
package com.pelvatix.sdk.android.broadcast;

import android.content.Context;
import android.os.Bundle;

import com.pelvatix.sdk.android.PelvatixService;
import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;

public class PelvatixPushMessageBroadcastReceiver extends BaseBroadcastReceiver<PelvatixPushMessage> {
    protected PelvatixPushMessageBroadcastReceiver(
            final Context context,
            final String intentAction,
            final PelvatixBroadcastHandler<PelvatixPushMessage> callbackHandler) {
        super(context, intentAction, callbackHandler);
    }

    @Override
    protected PelvatixPushMessage extractReturnedData(final Bundle extras) {
        // Bundle.getParcelable returns null when the key is absent, and that null is then passed
        // to the handler unchanged.
        return extras.getParcelable(PelvatixService.Extra.PUSH_MESSAGE.fullName());
    }

    public static PelvatixPushMessageBroadcastReceiver registerWithHandler(
            final Context context, PelvatixBroadcastHandler<PelvatixPushMessage> callbackHandler) {
        final String intentAction = PelvatixService.BroadcastAction.PUSH_MESSAGE_RECEIVED.fullName();
        return new PelvatixPushMessageBroadcastReceiver(context, intentAction, callbackHandler);
    }
}
