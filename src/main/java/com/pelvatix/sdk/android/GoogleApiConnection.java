/*
 * Lazily builds a GoogleApiClient through the subclass's buildApiClient, connects it synchronously
 * on demand and caches the connection result while connected; callers pair connect with disconnect
 * around each request.
 */
package com.pelvatix.sdk.android;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

abstract class GoogleApiConnection {
	
	protected final Context appContext;
	private ConnectionResult connectionResult;
	private GoogleApiClient apiClient;
	
	GoogleApiConnection(Context context) {
		appContext = context.getApplicationContext();
	}
	
	protected abstract GoogleApiClient buildApiClient();
	
	/**
	 * Returns the cached result while already connected; otherwise blockingConnect blocks the
	 * calling thread until the connection attempt finishes.
	 */
	protected final ConnectionResult connect() {
		if (getApiClient().isConnected()) {
			return connectionResult;
		} else {
			return (connectionResult = getApiClient().blockingConnect());
		}
	}
	
	protected final GoogleApiClient getApiClient() {
		if (apiClient == null) {
			apiClient = buildApiClient();
		}
		return apiClient;
	}
	
	protected final void disconnect() {
		if (getApiClient().isConnected()) {
			getApiClient().disconnect();
			connectionResult = null;
		}
	}

}
