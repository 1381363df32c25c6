// Stand-in for Google Play services maps: com.google.android.gms.maps.model.BitmapDescriptorFactory,
// the marker image factory: fromResource(resourceId) makes an image from a drawable.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
