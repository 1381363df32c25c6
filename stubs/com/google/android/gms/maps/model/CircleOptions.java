// Stand-in for Google Play services maps: com.google.android.gms.maps.model.CircleOptions:
// center, radius, fillColor, strokeWidth, strokeColor.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	int fillColor;
	float strokeWidth = 10f;
	int strokeColor = 0xff000000;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	/** The circle's centre (read by tests). */
	public LatLng getCenter() {
		return center;
	}

	/** The circle's radius in metres (read by tests). */
	public double getRadius() {
		return radius;
	}
}
