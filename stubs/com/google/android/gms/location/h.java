// Stand-in for Google Play services: com.google.android.gms.location.h, LocationServices
// under its short names: a = the location API, b = the fused location provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class h {
	public static final Api a = LocationServices.API;
	public static final FusedLocationProviderApi b = LocationServices.FusedLocationApi;

	private h() {
	}
}
