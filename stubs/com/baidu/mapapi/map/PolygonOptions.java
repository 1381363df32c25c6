// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.PolygonOptions.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public final class PolygonOptions extends OverlayOptions {
	List<LatLng> points = new ArrayList<LatLng>();
	Stroke stroke;
	int fillColor;

	/**
	 * This stub takes any number of points; the SDK refuses fewer than three.
	 */
	public PolygonOptions points(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	public PolygonOptions stroke(Stroke stroke) {
		this.stroke = stroke;
		return this;
	}

	public PolygonOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	/** The polygon's corners (read by tests). */
	public List<LatLng> getPoints() {
		return points;
	}
}
