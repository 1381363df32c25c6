// Stand-in for Google Play services maps: com.google.android.gms.maps.model.PolygonOptions:
// addAll, fillColor, strokeWidth, strokeColor.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	int fillColor;
	float strokeWidth = 10f;
	int strokeColor = 0xff000000;

	public PolygonOptions addAll(List<LatLng> added) {
		points.addAll(added);
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	/** The polygon's corners (read by tests). */
	public List<LatLng> getPoints() {
		return points;
	}
}
