/*
 * Computes the great-circle distance in meters between two LatLng points. Degrees are converted to
 * radians, SphericalMath's haversine and inverse haversine give the central angle, and that angle
 * is scaled by a fixed earth radius.
 */
package com.selravan.kidsys.extra;

import com.google.android.gms.maps.model.LatLng;

public class GeoDistance {
	/**
	 * Earth radius in meters; multiplying it by an angle in radians gives an arc length in meters.
	 */
	final private static double EARTH_RADIUS_METERS = 6371009;

	private static double centralAngle(double lat1, double lng1, double lat2,
			double lng2) {
		final double dlng = lng1 - lng2;
		return SphericalMath.inverseHaversine(SphericalMath.haversine(lat1, lat2, dlng));
	}

	static double centralAngleBetween(LatLng p1, LatLng p2) {
		final double lat1 = Math.toRadians(p1.latitude);
		final double lng1 = Math.toRadians(p1.longitude);
		final double lat2 = Math.toRadians(p2.latitude);
		final double lng2 = Math.toRadians(p2.longitude);
		return centralAngle(lat1, lng1, lat2, lng2);
	}

	public static double distanceMeters(LatLng p1, LatLng p2) {
		return EARTH_RADIUS_METERS * centralAngleBetween(p1, p2);
	}
}
