// Stand-in for Google Play services: com.google.android.gms.location.LocationRequest
// (how often and how precisely locations are wanted). Short names as the app calls them:
// static a() creates, a(long) interval, b(long) fastest interval, a(int) priority.
package com.google.android.gms.location;

public final class LocationRequest {
	long interval = 3_600_000L;
	long fastestInterval = 600_000L;
	int priority = 102;

	public static LocationRequest a() {
		return new LocationRequest();
	}

	/**
	 * Unchecked here; the real setters reject negative intervals.
	 */
	public LocationRequest a(long interval) {
		this.interval = interval;
		return this;
	}

	public LocationRequest b(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}

	public LocationRequest a(int priority) {
		this.priority = priority;
		return this;
	}
}
