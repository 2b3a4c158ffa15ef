/*
 * Checks, through Robolectric's merged manifest, that a BOOT_COMPLETED broadcast reaches the SDK's
 * declared receiver and that the receiver starts PelvatixService with the RESTORE action.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void bootCompletedReachesTheReceiverOfTheManifestWhichStartsRestore() {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(PelvatixService.Action.RESTORE.fullName(), started.getAction());
        assertEquals(PelvatixService.class.getName(), started.getComponent().getClassName());
    }
}
