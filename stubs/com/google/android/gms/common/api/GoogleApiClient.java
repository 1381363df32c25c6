// Stand-in for Google Play services: com.google.android.gms.common.api.GoogleApiClient
// (the API client of c under its long names). connect() succeeds at once and calls
// onConnected before it returns; the failure listener is never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient extends c {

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

		/**
		 * Builds even with no API added, which the real builder refuses; the API given to addApi
		 * is ignored.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks);
		}
	}

	private final List<ConnectionCallbacks> connectionCallbacks;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		super(new ArrayList<c.b>());
		connectionCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	public void connect() {
		b();
	}

	public void disconnect() {
		c();
	}

	public boolean isConnected() {
		return d();
	}

	@Override
	void onConnected() {
		for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
			callback.onConnected(null);
		}
	}
}
