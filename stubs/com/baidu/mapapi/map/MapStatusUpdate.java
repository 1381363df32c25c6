// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.MapStatusUpdate
// (a change of the map status; fields left unset keep the current value).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
	final LatLng target;
	final float zoom;
	final float overlook;
	final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, float overlook, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.overlook = overlook;
		this.bounds = bounds;
	}

	MapStatus applyTo(MapStatus current, int width, int height) {
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
		float newOverlook = Float.isNaN(overlook) ? current.overlook : overlook;
		if (bounds != null) {
			newTarget = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
					(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
			// Fits the box on this stub's linear degree scale, whereas the SDK's map uses a
			// Mercator projection.
			newZoom = Projection.zoomToFit(bounds.northeast.latitude - bounds.southwest.latitude,
					bounds.northeast.longitude - bounds.southwest.longitude, width, height, newZoom);
		}
		newZoom = Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, newZoom));
		return new MapStatus(newTarget, newZoom, newOverlook);
	}
}
