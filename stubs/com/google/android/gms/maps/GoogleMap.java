// Stand-in for Google Play services maps: com.google.android.gms.maps.GoogleMap (the map a
// MapView hands over). It keeps the markers, shapes, camera, settings and listeners it is
// given, and calls the listeners when the camera moves and when a marker, the map or the
// my-location button is tapped (on the view or by a test).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	/** Map click listener: onMapClick(point). */
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/** Marker click listener: onMarkerClick(marker), true when the click was handled. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** My-location button listener: onMyLocationButtonClick(), true when the click was handled. */
	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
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
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	OnMarkerClickListener markerClickListener;
	boolean myLocationEnabled;
	private OnMyLocationButtonClickListener myLocationButtonListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	/**
	 * This returns nothing, unlike Google Maps, which returns a Circle. addPolygon and addPolyline
	 * likewise return nothing here.
	 */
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
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.invalidate();
	}

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Removes every marker and shape. */
	public void clear() {
		markers.clear();
		shapes.clear();
		view.invalidate();
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public void addPolyline(PolylineOptions options) {
		shapes.add(options);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonListener = listener;
	}

	/** My-location layer shown. */
	public void setMyLocationEnabled(boolean enabled) {
		// There is no permission check, unlike Google Maps, which throws SecurityException without
		// a location permission.
		myLocationEnabled = enabled;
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
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** A tap on the map at this point (no marker there): calls the map click listener. */
	public void clickMap(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/** A tap on the my-location button (shown while the layer is on): calls its listener. */
	public boolean clickMyLocationButton() {
		return myLocationEnabled && myLocationButtonListener != null && myLocationButtonListener.onMyLocationButtonClick();
	}

	/** A tap on the view at (x, y): the newest marker within reach, otherwise the map. */
	void tapAt(int x, int y) {
		Projection projection = getProjection();
		Marker hit = null;
		for (Marker marker : markers) {
			android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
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
