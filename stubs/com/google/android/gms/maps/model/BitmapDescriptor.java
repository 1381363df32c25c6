// Stand-in for Google Play services maps: com.google.android.gms.maps.model.BitmapDescriptor
// (a marker image; the same thing as a_2 under its long name).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor extends a_2 {
	BitmapDescriptor(int resourceId) {
		super(resourceId);
	}
}
