// Stand-in for Google Play services maps: com.google.android.gms.maps.model.Marker, a marker
// placed on the map (made by the map from MarkerOptions; the app uses it as an identity).
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	final BitmapDescriptor icon;
	final float rotation;
	final float anchorU;
	final float anchorV;

	public Marker(MarkerOptions options) {
		if (options.position == null) {
			throw new IllegalArgumentException("marker position not set");
		}
		position = options.position;
		icon = options.icon;
		rotation = options.rotation;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	/** Where the marker stands (read by the map's tap test and by tests). */
	public LatLng getPosition() {
		return position;
	}
}
