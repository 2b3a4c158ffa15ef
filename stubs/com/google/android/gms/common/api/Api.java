package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api: marks an API added to a GoogleApiClient.
 */
public final class Api {
}
