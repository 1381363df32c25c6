// Stand-in for Google Play services: com.google.android.gms.common.api.c, the API client
// under the short names the app uses (GoogleApiClient is the same client under its long
// names): builder c.a(context).a(api).a(callbacks).b(); b() connects, c() disconnects,
// d() tells whether it is connected. Connecting succeeds at once and calls the
// callbacks' a(Bundle) before b() returns.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class c {

	/** Connection callbacks: a(hint) when connected, b(cause) when suspended. */
	public interface b {
		void a(Bundle connectionHint);

		void b(int cause);
	}

	public static class a {
		private final List<c.b> callbacks = new ArrayList<c.b>();

		public a(Context context) {
		}

		public a a(Api api) {
			return this;
		}

		public a a(c.b connectionCallbacks) {
			callbacks.add(connectionCallbacks);
			return this;
		}

		/**
		 * Builds even with no API added, which the real builder refuses.
		 */
		public c b() {
			return new c(callbacks);
		}
	}

	private final List<c.b> callbacks;
	private boolean connected;

	c(List<c.b> callbacks) {
		this.callbacks = new ArrayList<c.b>(callbacks);
	}

	/** Connect. */
	public void b() {
		if (!connected) {
			connected = true;
			onConnected();
		}
	}

	/** Disconnect: location updates asked through this client stop arriving. */
	public void c() {
		connected = false;
	}

	/** Is connected. */
	public boolean d() {
		return connected;
	}

	void onConnected() {
		for (c.b callback : new ArrayList<c.b>(callbacks)) {
			callback.a(null);
		}
	}
}
