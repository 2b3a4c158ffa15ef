package com.pelvatix.sdk.android;

/**
 * Queries for connectivity, granted permissions and the current network name.
 */
interface NetworkInfo {

  boolean isConnected();

  boolean hasPermission(String permission);

  String getNetworkName();

}
