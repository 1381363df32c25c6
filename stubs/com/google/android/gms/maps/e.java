// Stand-in for Google Play services maps: com.google.android.gms.maps.e, the map-ready
// callback under its short name: a(map) once the map can be used.
package com.google.android.gms.maps;

public interface e {
	void a(c map);
}
