// Stand-in for Google Play services maps: com.google.android.gms.maps.GoogleMap (the map a
// MapView hands over; c is the same map with its short-named extras). It keeps the
// markers, shapes, camera, settings and listeners it is given, and calls the listeners
// when the camera moves and when a marker or the map is tapped (on the view or by a test).
// Short names as the app calls them: a(boolean) buildings, a(CameraUpdate) move camera,
// a(GoogleMap.b) map click listener, a() camera position, b() clear, d() projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	/** Map click listener: a(point). */
	public interface b {
		void a(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/** Radius in pixels around a marker's point that counts as a tap on it. */
	private static final int TAP_SLOP = 30;

	private final MapView view;
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Object> shapes = new ArrayList<Object>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	int mapType = 1;
	boolean buildingsEnabled = true;
	private b mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	c.a cameraListener;
	c.c_2 markerClickListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void addCircle(CircleOptions options) {
		shapes.add(options);
		view.invalidate();
	}

	public void addPolygon(PolygonOptions options) {
		shapes.add(options);
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera, view.getWidth(), view.getHeight());
		view.invalidate();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
		if (cameraListener != null) {
			cameraListener.a(camera);
		}
	}

	/** moveCamera. */
	public void a(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Map click listener. */
	public void a(b listener) {
		mapClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.invalidate();
	}

	/** Buildings shown. */
	public void a(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Camera position. */
	public CameraPosition a() {
		return camera;
	}

	/** Clear: removes every marker and shape. */
	public void b() {
		markers.clear();
		shapes.clear();
		view.invalidate();
	}

	/** Projection. */
	public Projection d() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	/** The markers on the map, oldest first (read by tests). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** The circle, polygon and polyline options drawn, oldest first (read by tests). */
	public List<Object> getShapes() {
		return Collections.unmodifiableList(new ArrayList<Object>(shapes));
	}

	/** A tap on the marker: calls the marker click listener, as the map does. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.a(marker);
	}

	/** A tap on the map at this point (no marker there): calls the map click listener. */
	public void clickMap(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.a(point);
		}
	}

	/** A tap on the view at (x, y): the newest marker within reach, otherwise the map. */
	void tapAt(int x, int y) {
		Projection projection = d();
		Marker hit = null;
		for (Marker marker : markers) {
			android.graphics.Point p = projection.a(marker.getPosition());
			if (Math.abs(p.x - x) <= TAP_SLOP && Math.abs(p.y - y) <= TAP_SLOP) {
				hit = marker;
			}
		}
		if (hit != null) {
			clickMarker(hit);
		} else {
			clickMap(projection.fromScreenLocation(x, y));
		}
	}
}
