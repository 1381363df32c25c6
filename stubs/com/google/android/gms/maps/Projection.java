// Stand-in for Google Play services maps: com.google.android.gms.maps.Projection, the map
// projection (GoogleMap.getProjection()), toScreenLocation(LatLng) giving the screen point.
// Fixed linear rule: the camera target sits in the middle of the map view and one degree
// spans 256 * 2^zoom / 360 pixels on both axes.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	static double pixelsPerDegree(float zoom) {
		return 256.0 * Math.pow(2, zoom) / 360.0;
	}

	/** Zoom at which a box of the given spans fits in width x height; keeps fallback if it can't tell. */
	static float zoomToFit(double latSpan, double lngSpan, int width, int height, float fallback) {
		if (width <= 0 || height <= 0 || (latSpan <= 0 && lngSpan <= 0)) {
			return fallback;
		}
		double ppd = Math.min(lngSpan > 0 ? width / lngSpan : Double.MAX_VALUE,
				latSpan > 0 ? height / latSpan : Double.MAX_VALUE);
		return (float) (Math.log(ppd * 360.0 / 256.0) / Math.log(2));
	}

	/** Screen point of a coordinate. */
	public Point toScreenLocation(LatLng point) {
		// Linear in latitude and blind to tilt and bearing, unlike the library's Mercator
		// projection.
		double ppd = pixelsPerDegree(camera.zoom);
		int x = (int) Math.round(width / 2.0 + (point.longitude - camera.target.longitude) * ppd);
		int y = (int) Math.round(height / 2.0 - (point.latitude - camera.target.latitude) * ppd);
		return new Point(x, y);
	}

	LatLng fromScreenLocation(int x, int y) {
		double ppd = pixelsPerDegree(camera.zoom);
		return new LatLng(camera.target.latitude - (y - height / 2.0) / ppd,
				camera.target.longitude + (x - width / 2.0) / ppd);
	}
}
