// Stand-in for Google Play services maps: com.google.android.gms.maps.model.MarkerOptions:
// position, icon, rotation and anchor.
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps class, this has no title, snippet, alpha or zIndex setters.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float rotation;
	float anchorU = 0.5f;
	float anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
