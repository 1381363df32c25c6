// Stand-in for Google Play services maps: com.google.android.gms.maps.model.PolylineOptions:
// add(LatLng, LatLng) adds two points (the way the app calls add), color, width, zIndex.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10f;
	float zIndex;

	/**
	 * Two points only; the library's add is varargs.
	 */
	public PolylineOptions add(LatLng first, LatLng second) {
		points.add(first);
		points.add(second);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	/** The line's points (read by tests). */
	public List<LatLng> getPoints() {
		return points;
	}
}
