/*
 * Runs on the IntentService worker thread for each wakeful GCM intent: it checks Google Play
 * services, keeps only data messages from the expected sender, builds a PelvatixPushMessage from
 * the extras and forwards it to PelvatixService with the GCM_MESSAGE_AVAILABLE action. The finally
 * block releases the wake lock taken by PelvatixGCMBroadcastReceiver on every exit path.
 */
package com.pelvatix.sdk.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Set;

import org.slf4j.Logger;

/**
 * Intent service for handling Pelvatix Google Cloud Messaging push messages.<br>
 * <br>
 * <code>
 * &lt;service android:name="com.pelvatix.sdk.android.PelvatixGCMIntentService" /&gt;
 * </code>
 *
 */
public class PelvatixGCMIntentService extends IntentService {

  private static final Logger logger = DiagnosticsManager.getTextLogger(PelvatixGCMIntentService.class);

  public PelvatixGCMIntentService() {
    super("PelvatixGCMIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      // Without Play services the message is dropped; the finally block still releases the wake
      // lock.
      if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
        return;
      }
      Bundle extras = intent.getExtras();
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      String messageType = gcm.getMessageType(intent);
      
      if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        String from = intent.getStringExtra("from");
        // Only messages whose from extra equals this exact literal are processed; any other sender
        // is logged and ignored, after closing the GCM instance.
        if (!"YOUR_GCM_SENDER_ID".equals(from)) {
          logger.info("Received GCM message not meant to be processed by the Pelvatix SDK. " + from);
          gcm.close();
          return;
        }
        
        Bundle successfulIntentExtras = intent.getExtras();
        if (logger.isInfoEnabled()) {
          logExtras(successfulIntentExtras);
        }
        
        // Numeric fields fall back to 0 when missing or unparseable, so an absent MessageID yields
        // 0.
        long messageID = getLongValue(successfulIntentExtras, "MessageID");
        String messageForeignID = getStringValue(successfulIntentExtras, "MessageForeignID");
        long bitplaceID = getLongValue(successfulIntentExtras, "BitplaceID");
        String bitplaceForeignID = getStringValue(successfulIntentExtras, "BitplaceForeignID");
        String content = getStringValue(successfulIntentExtras, "content");
        PelvatixPushMessage pushMessage = new PelvatixPushMessage(messageID, messageForeignID, bitplaceID, bitplaceForeignID, content);
        
        Context ctx = getApplicationContext();
        ctx.startService(MockLocationDetector
            .createServiceIntent(ctx, PelvatixService.Action.GCM_MESSAGE_AVAILABLE)
            .putExtra(PelvatixService.Extra.PUSH_MESSAGE.fullName(), pushMessage));
      }
      gcm.close();
    } finally {
      // Runs on every exit, including the early returns above, so the wake lock acquired by
      // startWakefulService is always released.
      PelvatixGCMBroadcastReceiver.completeWakefulIntent(intent);
    }
  }
  
  private static void logExtras(Bundle extras) {
    Set<String> keySet = extras.keySet();
    logger.info("Received GCM message intent with extras: " + keySet);
    for (String key : keySet) {
      logger.trace(key + "=" + extras.get(key));
    }
  }

  /**
   * String.valueOf turns a missing key into the text "null" rather than a null reference.
   */
  private static String getStringValue(Bundle extras, String key) {
    return String.valueOf(extras.get(key));
  }

  private static long getLongValue(Bundle extras, String key) {
    long value = 0;
    try {
      String valueStr = String.valueOf(extras.get(key));
      if (valueStr == null || valueStr.equals("")) {
        logger.error("Empty or null value with key {" + key + "} in GCM message");
      }
      // For example, an extra "42" parses to 42; a missing key gives "null", which throws, is
      // logged, and leaves value at 0.
      value = Long.valueOf(valueStr);
    } catch(Exception e) {
      logger.error("Cannot parse long with key {" + key + "} from GCM message");
    }
    return value;
  }

}
