// Stand-in for Google Play services maps: com.google.android.gms.maps.model.MarkerOptions.
// Short names as the app calls them: a(LatLng) position, a(a_2) icon, a(float) rotation,
// a(float, float) anchor.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	a_2 icon;
	float rotation;
	float anchorU = 0.5f;
	float anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions a(LatLng position) {
		return position(position);
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions a(a_2 icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions a(float rotation) {
		this.rotation = rotation;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions a(float u, float v) {
		return anchor(u, v);
	}
}
