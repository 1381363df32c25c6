// Stand-in for Google Play services: the fused location provider
// (LocationServices.FusedLocationApi, h.b under the short names). There is no location
// hardware here: it hands on the locations fed to LocationServices.feedLocation, each to
// every listener registered through a connected client, and, on registration, the last
// location fed so far (as the real provider soon reports the current position).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class FusedLocationProviderApi {

	private static final class Registration {
		final GoogleApiClient client;
		final Object listener;

		Registration(GoogleApiClient client, Object listener) {
			this.client = client;
			this.listener = listener;
		}

		void deliver(Location location) {
			if (!client.isConnected()) {
				return;
			}
			if (listener instanceof LocationListener) {
				((LocationListener) listener).onLocationChanged(new Location(location));
			} else {
				((f) listener).a(new Location(location));
			}
		}
	}

	private final List<Registration> registrations = new ArrayList<Registration>();
	private Location lastLocation;

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		register(client, listener);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				if (registrations.get(i).listener == listener) {
					registrations.remove(i);
				}
			}
		}
	}

	/** requestLocationUpdates under the short name. */
	public void a(GoogleApiClient client, LocationRequest request, f listener) {
		register(client, listener);
	}

	private void register(GoogleApiClient client, Object listener) {
		Registration registration = new Registration(client, listener);
		Location last;
		synchronized (registrations) {
			registrations.add(registration);
			last = lastLocation;
		}
		if (last != null) {
			registration.deliver(last);
		}
	}

	void feed(Location location) {
		List<Registration> targets;
		synchronized (registrations) {
			lastLocation = new Location(location);
			targets = new ArrayList<Registration>(registrations);
		}
		for (Registration registration : targets) {
			registration.deliver(location);
		}
	}
}
