// Stand-in for Google Play services: com.google.android.gms.location.f, the location
// listener under its short name: a(location) for each new location.
package com.google.android.gms.location;

import android.location.Location;

public interface f {
	void a(Location location);
}
