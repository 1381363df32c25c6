// Stand-in for Google Play services maps: com.google.android.gms.maps.model.PolylineOptions.
// Short names as the app calls them: a(LatLng, LatLng) adds two points, a(int) colour, a(float)
// width, b(float) z-index.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10f;
	float zIndex;

	public PolylineOptions a(LatLng first, LatLng second) {
		points.add(first);
		points.add(second);
		return this;
	}

	public PolylineOptions a(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions a(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions b(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	/** The line's points (read by tests). */
	public List<LatLng> getPoints() {
		return points;
	}
}
