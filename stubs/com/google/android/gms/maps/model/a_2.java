// Stand-in for Google Play services maps: com.google.android.gms.maps.model.a_2, the marker
// image type under the short name the app uses (BitmapDescriptor is the same under its
// long name): here the drawable resource it was made from.
package com.google.android.gms.maps.model;

public class a_2 {
	final int resourceId;

	a_2(int resourceId) {
		this.resourceId = resourceId;
	}
}
