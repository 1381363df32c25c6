// Stand-in for Google Play services: com.google.android.gms.common.api.GoogleApiClient,
// the API client: connect(), disconnect(), isConnected(). connect() succeeds at once and
// calls the callbacks' onConnected before it returns; the failure listener is never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
			callbacks.add(connectionCallbacks);
			return this;
		}

		/** Connecting never fails here, so the listener is not kept. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks);
		}
	}

	private final List<ConnectionCallbacks> connectionCallbacks;
	private boolean connected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		connectionCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	/**
	 * This calls onConnected before returning, unlike Play services, where connect() returns at
	 * once and the callback comes later.
	 */
	public void connect() {
		if (!connected) {
			connected = true;
			onConnected();
		}
	}

	/** Disconnect: location updates asked through this client stop arriving. */
	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	private void onConnected() {
		for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
			callback.onConnected(null);
		}
	}
}
