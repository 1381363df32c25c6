package com.selravan.kidsys.extra;

/**
 * Haversine helpers for GeoDistance; all angles in radians.
 */
public class SphericalMath {

	static double hav(double x) {
		// sin²(x/2): x = 0 gives 0, x = π gives 1, so the result lies in [0, 1].
		double s = Math.sin(x * 0.5);
		return s * s;
	}

	/**
	 * Haversine of the central angle between two points given their latitudes and the
	 * difference of their longitudes.
	 */
	public static double haversine(double lat1, double lat2, double dLng) {
		return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
	}

	/**
	 * Central angle whose haversine is h.
	 */
	public static double inverseHaversine(double h) {
		// h must lie in [0, 1]; rounding just above 1 makes Math.asin return NaN.
		return 2 * Math.asin(Math.sqrt(h));
	}
}
