// Stand-in for Google Play services maps: com.google.android.gms.maps.c, the GoogleMap
// under the short names GoogleMapManager uses (it is a GoogleMap, so it can be handed to
// code that wants one). a(MarkerOptions) adds a marker, a(PolylineOptions) a line,
// a(c.b) / a(c.a) / a(c.c_2) / a(c.d) set the map click, camera change, marker click and
// my-location button listeners, b(boolean) shows the my-location layer, c() gives the
// UiSettings.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class c extends GoogleMap {

	/** Camera change listener: a(position). */
	public interface a {
		void a(CameraPosition position);
	}

	/** Map click listener: a(point); the same as GoogleMap.b. */
	public interface b extends GoogleMap.b {
	}

	/** Marker click listener: a(marker), true when the click was handled. */
	public interface c_2 {
		boolean a(com.google.android.gms.maps.model.Marker marker);
	}

	/** My-location button listener: c(), true when the click was handled. */
	public interface d {
		boolean c();
	}

	boolean myLocationEnabled;
	private c.d myLocationButtonListener;

	c(MapView view) {
		super(view);
	}

	public com.google.android.gms.maps.model.Marker a(MarkerOptions options) {
		return addMarker(options);
	}

	public void a(PolylineOptions options) {
		shapes.add(options);
	}

	public void a(c.a listener) {
		cameraListener = listener;
	}

	public void a(c.c_2 listener) {
		markerClickListener = listener;
	}

	public void a(c.d listener) {
		myLocationButtonListener = listener;
	}

	/** My-location layer shown. */
	public void b(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** UiSettings. */
	public UiSettings c() {
		return getUiSettings();
	}

	/** A tap on the my-location button (shown while the layer is on): calls its listener. */
	public boolean clickMyLocationButton() {
		return myLocationEnabled && myLocationButtonListener != null && myLocationButtonListener.c();
	}
}
