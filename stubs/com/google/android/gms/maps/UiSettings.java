// Stand-in for Google Play services maps: com.google.android.gms.maps.UiSettings, the
// map's control and gesture switches, still under the short names a(..) to f(..) the app
// calls: it turns all six off (c(true) comes only in a map-ready callback that never runs),
// which does not show which real switch each one is.
package com.google.android.gms.maps;

public final class UiSettings {
	final boolean[] enabled = {true, true, true, true, true, true};

	UiSettings() {
	}

	public void a(boolean on) {
		enabled[0] = on;
	}

	public void b(boolean on) {
		enabled[1] = on;
	}

	public void c(boolean on) {
		enabled[2] = on;
	}

	public void d(boolean on) {
		enabled[3] = on;
	}

	public void e(boolean on) {
		enabled[4] = on;
	}

	public void f(boolean on) {
		enabled[5] = on;
	}
}
