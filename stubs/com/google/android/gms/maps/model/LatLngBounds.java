// Stand-in for Google Play services maps: com.google.android.gms.maps.model.LatLngBounds
// (the smallest box holding the points given to its builder): new LatLngBounds.Builder(),
// include(point), build().
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {
		private double north = -90, south = 90, east = -180, west = 180;
		private boolean empty = true;

		public Builder include(LatLng point) {
			empty = false;
			north = Math.max(north, point.latitude);
			south = Math.min(south, point.latitude);
			// Plain min/max; the library can span the 180° meridian.
			east = Math.max(east, point.longitude);
			west = Math.min(west, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (empty) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
