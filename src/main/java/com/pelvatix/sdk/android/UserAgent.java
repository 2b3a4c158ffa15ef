package com.pelvatix.sdk.android;

import android.content.Context;

final class UserAgent {

    private String userAgent;

    UserAgent(Context applicationContext) {
        // The build date is formatted with %d, so it must be an integral value. Example:
        // "Pelvatix Android SDK (N) - <package name>". With no context the package suffix is left
        // out.
        String baseUserAgent = String.format("Pelvatix Android SDK (%d)", PelvatixPreferenceStore.getBuildDate());
        if (applicationContext == null) {
            userAgent = baseUserAgent;
        } else {
            userAgent = String.format("%s - %s", baseUserAgent, applicationContext.getPackageName());
        }
    }

    final String getUserAgent() {
        return userAgent;
    }

}
