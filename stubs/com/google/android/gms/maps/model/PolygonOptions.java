// Stand-in for Google Play services maps: com.google.android.gms.maps.model.PolygonOptions.
// Short names as the app calls them: a(List) adds all points, a(float) stroke width,
// a(int) stroke colour, b(int) fill colour.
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

	public PolygonOptions a(List<LatLng> added) {
		return addAll(added);
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions b(int color) {
		return fillColor(color);
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions a(float width) {
		return strokeWidth(width);
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public PolygonOptions a(int color) {
		return strokeColor(color);
	}

	/** The polygon's corners (read by tests). */
	public List<LatLng> getPoints() {
		return points;
	}
}
