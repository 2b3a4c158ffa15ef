/*
 * Interface to read, replace or reset to its default the stored base API URL.
 */
package com.pelvatix.sdk.android;

/**
 * Stores the base API URL that every backend request starts from.
 */
interface BaseApiUrlProvider
{
  String getBaseApiUrl();
  
  boolean restoreDefaultBaseApiUrl();
  
  boolean setBaseApiUrl(String value);
}
