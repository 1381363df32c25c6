// Stand-in for Google Play services maps: com.google.android.gms.maps.model.BitmapDescriptor,
// the marker image type: here the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
