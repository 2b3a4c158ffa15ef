/*
 * Builds a multi-line text description of an intent for logging: the intent's own string, then
 * each extra as an indented key=value line using the system line separator, or "(no extras)", all
 * inside brackets.
 */
package com.pelvatix.sdk.android;

import android.content.Intent;
import android.os.Bundle;

public class IntentLogger {

    static String describeIntent(final Intent intent) {
        String newLine = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        builder.append("[" + intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : intent.getExtras().keySet()) {
                builder.append(newLine + "    " + key + "=" + extras.get(key));
            }
        } else {
            builder.append(" (no extras)");
        }
        builder.append("]");

        return builder.toString();
    }
}
