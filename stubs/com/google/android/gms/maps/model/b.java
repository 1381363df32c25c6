// Stand-in for Google Play services maps: com.google.android.gms.maps.model.b, the marker
// image factory under its short name: a(resourceId) makes an image from a drawable.
package com.google.android.gms.maps.model;

public final class b {
	private b() {
	}

	public static a_2 a(int resourceId) {
		return new a_2(resourceId);
	}
}
