// Stand-in for Google Play services maps: com.google.android.gms.maps.model.CameraPosition
// (where the camera looks). The target is also readable under the short name a_4.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final LatLng a_4;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.a_4 = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
