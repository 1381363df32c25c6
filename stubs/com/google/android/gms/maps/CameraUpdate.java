// Stand-in for Google Play services maps: the camera change made by CameraUpdateFactory,
// taken by GoogleMap.moveCamera. Parts left unset keep the current camera's value.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Parts left unset (null or NaN) keep the current camera; a bounds fit on a view not yet measured
 * keeps the current zoom, where the real map throws IllegalStateException.
 */
public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final float tilt;
	private final float bearing;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, float tilt, float bearing, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition applyTo(CameraPosition current, int width, int height) {
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
		if (bounds != null) {
			newTarget = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
					(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
			newZoom = Projection.zoomToFit(bounds.northeast.latitude - bounds.southwest.latitude,
					bounds.northeast.longitude - bounds.southwest.longitude,
					width - 2 * padding, height - 2 * padding, newZoom);
		}
		newZoom = Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, newZoom));
		return new CameraPosition(newTarget, newZoom, Float.isNaN(tilt) ? current.tilt : tilt,
				Float.isNaN(bearing) ? current.bearing : bearing);
	}
}
