// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.PolylineOptions.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public final class PolylineOptions extends OverlayOptions {
	int color;
	List<LatLng> points = new ArrayList<LatLng>();
	int width = 5;
	int zIndex;

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/**
	 * This stub takes any number of points; the SDK refuses fewer than two.
	 */
	public PolylineOptions points(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	/** The line's points (read by tests). */
	public List<LatLng> getPoints() {
		return points;
	}
}
