// Stand-in for Google Play services: com.google.android.gms.location.LocationRequest
// (how often and how precisely locations are wanted): static create(), setInterval,
// setFastestInterval, setPriority.
package com.google.android.gms.location;

public final class LocationRequest {
	long interval = 3_600_000L;
	long fastestInterval = 600_000L;
	int priority = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public LocationRequest setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
