// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.BaiduMap (the map object a MapView
// hands over). It keeps the overlays, the status, the settings and the listeners it is
// given, and calls the listeners when the status changes, when the view is first laid
// out (map loaded) and when a marker or the map is tapped (on the view or by a test).
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	/** Radius in pixels around a marker's point that counts as a tap on it. */
	private static final int TAP_SLOP = 30;

	private final MapView view;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final UiSettings uiSettings = new UiSettings();
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f, 0f);
	int mapType = 1;
	boolean buildingsEnabled;
	private boolean loaded;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapStatusChangeListener statusChangeListener;
	private OnMapLoadedCallback loadedCallback;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
		if (loaded && callback != null) {
			postLoaded(callback);
		}
	}

	/** Called by the MapView once it has a size: the map counts as loaded from then on, and
	 * the callback runs after the layout pass, on the main thread. */
	void onViewLaidOut() {
		if (!loaded) {
			loaded = true;
			if (loadedCallback != null) {
				postLoaded(loadedCallback);
			}
		}
	}

	private void postLoaded(final OnMapLoadedCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public void setMapStatus(MapStatusUpdate update) {
		MapStatus newStatus = update.applyTo(status, view.getWidth(), view.getHeight());
		OnMapStatusChangeListener listener = statusChangeListener;
		if (listener != null) {
			listener.onMapStatusChangeStart(status);
		}
		status = newStatus;
		view.invalidate();
		if (listener != null) {
			listener.onMapStatusChange(newStatus);
			listener.onMapStatusChangeFinish(newStatus);
		}
	}

	/** The stand-in does not animate: the status changes at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	public Projection getProjection() {
		return new Projection(status, view.getWidth(), view.getHeight());
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.invalidate();
	}

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** The overlays on the map, oldest first (read by tests). */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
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

	/** A tap on the view at (x, y): the topmost marker within reach, otherwise the map. */
	void tapAt(int x, int y) {
		Projection projection = getProjection();
		Marker hit = null;
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				Marker marker = (Marker) overlay;
				android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
				if (Math.abs(p.x - x) <= TAP_SLOP && Math.abs(p.y - y) <= TAP_SLOP
						&& (hit == null || marker.zIndex >= hit.zIndex)) {
					hit = marker;
				}
			}
		}
		if (hit != null) {
			clickMarker(hit);
		} else {
			clickMap(projection.fromScreenLocation(x, y));
		}
	}
}
