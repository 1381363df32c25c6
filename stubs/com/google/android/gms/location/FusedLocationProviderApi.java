// Stand-in for Google Play services: com.google.android.gms.location.FusedLocationProviderApi,
// the fused location provider (LocationServices.FusedLocationApi). There is no location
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
		final LocationListener listener;

		Registration(GoogleApiClient client, LocationListener listener) {
			this.client = client;
			this.listener = listener;
		}

		void deliver(Location location) {
			if (!client.isConnected()) {
				return;
			}
			listener.onLocationChanged(new Location(location));
		}
	}

	private final List<Registration> registrations = new ArrayList<Registration>();
	private Location lastLocation;

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		// The request is ignored and every fed location is passed on, unlike Play services, which
		// paces updates by the request's intervals.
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

	private void register(GoogleApiClient client, LocationListener listener) {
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
