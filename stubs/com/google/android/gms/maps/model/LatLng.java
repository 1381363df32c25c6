// Stand-in for Google Play services maps: com.google.android.gms.maps.model.LatLng
// (a geographic point in degrees). The app reads it under the plain names
// latitude/longitude and under the short names a (latitude) / b (longitude).
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;
	public final double a;
	public final double b;

	/**
	 * Stored as given; the real LatLng clamps latitude to ±90 and wraps longitude into [-180,
	 * 180).
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.a = latitude;
		this.b = longitude;
	}
}
