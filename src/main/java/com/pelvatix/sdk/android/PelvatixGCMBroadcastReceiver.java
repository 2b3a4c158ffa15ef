package com.pelvatix.sdk.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Broadcast Receiver to handle Pelvatix Google Cloud Messaging push messages.
 */
public class PelvatixGCMBroadcastReceiver extends WakefulBroadcastReceiver {

  /**
   * Points the intent at this package's PelvatixGCMIntentService so the wakeful start reaches it.
   * That service must call completeWakefulIntent to release the wake lock.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Explicitly specify that PelvatixGCMIntentService will handle the intent
    ComponentName comp = new ComponentName(context.getPackageName(), PelvatixGCMIntentService.class.getName());
    
    // Start the service, keeping the device awake while it is launching.
    startWakefulService(context, (intent.setComponent(comp)));
    // Marks the ordered broadcast as handled.
    setResultCode(Activity.RESULT_OK);
  }

}
