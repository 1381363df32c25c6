// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.Projection
// (screen point <-> coordinate). Fixed linear rule: the status target sits in the
// middle of the map view and one degree spans 256 * 2^zoom / 360 pixels on both axes.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 21f;

	private final MapStatus status;
	private final int width;
	private final int height;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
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
		return (float) Math.floor(Math.log(ppd * 360.0 / 256.0) / Math.log(2));
	}

	public Point toScreenLocation(LatLng point) {
		double ppd = pixelsPerDegree(status.zoom);
		int x = (int) Math.round(width / 2.0 + (point.longitude - status.target.longitude) * ppd);
		int y = (int) Math.round(height / 2.0 - (point.latitude - status.target.latitude) * ppd);
		return new Point(x, y);
	}

	LatLng fromScreenLocation(int x, int y) {
		double ppd = pixelsPerDegree(status.zoom);
		return new LatLng(status.target.latitude - (y - height / 2.0) / ppd,
				status.target.longitude + (x - width / 2.0) / ppd);
	}
}
