package com.pelvatix.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the {@link PelvatixService} with the restore action on device boot.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	@Override	
	public void onReceive(Context context, Intent intent) {
		// Restores the SDK after reboot by starting the service with RESTORE; the broadcast
		// intent's contents are not read.
		context.startService(
				MockLocationDetector
					.createServiceIntent(context, PelvatixService.Action.RESTORE));
	}
}
