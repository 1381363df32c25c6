// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.MapStatus
// (where the map looks: centre, zoom level and overlook angle).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
	public final LatLng target;
	public final float zoom;
	final float overlook;

	MapStatus(LatLng target, float zoom, float overlook) {
		this.target = target;
		this.zoom = zoom;
		this.overlook = overlook;
	}

	/** Builds a status that changes only what was set on it (here: the overlook angle). */
	public static final class Builder {
		private float overlook = Float.NaN;

		public Builder overlook(float overlook) {
			this.overlook = overlook;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(null, Float.NaN, overlook);
		}
	}
}
