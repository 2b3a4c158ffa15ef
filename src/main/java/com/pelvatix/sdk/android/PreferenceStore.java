package com.pelvatix.sdk.android;

/**
 * Preference access by key; the three getters take no key.
 */
interface PreferenceStore {

  boolean isEnabled();

  void putString2(String key, String string);

  String getString();

  String getSecondaryString();

  String getTertiaryString();

  void remove2(String key);
}
