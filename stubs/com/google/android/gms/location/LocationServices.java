// Stand-in for Google Play services: com.google.android.gms.location.LocationServices.
// feedLocation is the stand-in's own door: a test or the start hands in the phone's
// position, which the fused provider passes on to its listeners.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}

	/** Delivers the phone's current position to every location listener registered now, and
	 * to those registered later. */
	public static void feedLocation(Location location) {
		FusedLocationApi.feed(location);
	}
}
