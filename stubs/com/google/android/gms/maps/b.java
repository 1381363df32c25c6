// Stand-in for Google Play services maps: com.google.android.gms.maps.b, CameraUpdateFactory
// under its short names: a(LatLng) centre, a(LatLngBounds, padding) fit a box, a(float)
// zoom, a(LatLng, float) centre and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class b {
	private b() {
	}

	public static CameraUpdate a(LatLng target) {
		return new CameraUpdate(target, Float.NaN, Float.NaN, Float.NaN, null, 0);
	}

	public static CameraUpdate a(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, Float.NaN, Float.NaN, Float.NaN, bounds, padding);
	}

	public static CameraUpdate a(float zoom) {
		return new CameraUpdate(null, zoom, Float.NaN, Float.NaN, null, 0);
	}

	public static CameraUpdate a(LatLng target, float zoom) {
		return CameraUpdateFactory.newLatLngZoom(target, zoom);
	}
}
