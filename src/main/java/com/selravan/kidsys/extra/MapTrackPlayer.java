/*
 * Drives a Baidu map for tracked terminals in two modes: live location markers with a floating
 * info window, and step-by-step replay of a recorded track. For replay, drawLocus links the point
 * list into a pre/next chain and starts a background thread that posts one point per second to
 * playHandler, which draws it on the UI thread and advances the seek bar. seekTo, showNextPoint
 * and showPreviousPoint move the shared currentPoint cursor and atEnd flag along the same chain.
 * The info window is a plain view laid over the map, placed by projecting a LatLng to screen
 * pixels, and reverse geocoding fills addresses in asynchronously.
 */
package com.selravan.kidsys.extra;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.LocusResult;

import java.util.ArrayList;
import java.util.List;

public class MapTrackPlayer implements TrackViewCallback {

	/**
	 * Track being replayed, set by drawLocus; linkLocusPoints gives each entry its latlng and
	 * pre/next links.
	 */
	protected List<LocusResult> locusList;
	protected boolean playing;
	/**
	 * Static, so every instance shares one counter; reset to 2 by clearOverlays and by a replay
	 * restart.
	 */
	protected static int nextZIndex = 2;
	/**
	 * Cursor for the next point to draw, not the one on screen; null before setup and after the
	 * last point is passed.
	 */
	protected LocusResult currentPoint;
	protected Marker selectedMarker;
	protected boolean showPolyline;
	/**
	 * True once the last point has been reached; drawLocus and seekTo then restart from the first
	 * point.
	 */
	protected boolean atEnd;
	/**
	 * Live location markers only; track markers are not stored here, so updateLocationTime
	 * searches just these.
	 */
	protected List<Marker> markers = new ArrayList<Marker>();
	protected MapView mapView;
	protected Activity activity;
	/**
	 * Time of the last hide caused by the anchor scrolling off screen; moveInfoWindow ignores
	 * calls for 750 ms after it.
	 */
	protected long lastHideTime;
	protected InfoWindowHolder infoWindow;
	protected BaiduMap baiduMap;
	/**
	 * Pixel offsets converted from 40, 5 and 48 dp; liftOffset raises a newly shown window,
	 * smallOffset is used otherwise.
	 */
	protected int liftOffset;
	protected int smallOffset;
	protected int bottomMargin;
	protected LocationResult selectedLocation;
	/**
	 * Set by pausePlayback from the playing flag and consumed once by resumePlayback.
	 */
	protected boolean resumeAfterPause;
	/**
	 * Decides which lift offset moveInfoWindow applies; cleared whenever the window is hidden.
	 */
	protected boolean infoWindowLifted;
	/**
	 * Once set by release, no overlays are added, the map is not cleared and the info window is
	 * not moved.
	 */
	protected boolean released;

	public MapTrackPlayer(MapView mapView, Activity activity) {
		super();
		this.mapView = mapView;
		baiduMap = this.mapView.getMap();
		this.activity = activity;
		// activity must be assigned before this call, because createInfoWindow inflates with it
		// and casts it to MyMainActivity.
		infoWindow = createInfoWindow();
		liftOffset = DensityUtil.dipToPx(activity, 40);
		smallOffset = DensityUtil.dipToPx(activity, 5);
		bottomMargin = DensityUtil.dipToPx(this.activity, 48);
		baiduMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				hideInfoWindow();

			}

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}
		});
		baiduMap.setOnMarkerClickListener(markerClickListener);
		baiduMap.setOnMapStatusChangeListener(mapStatusListener);
	}

	private OnMapStatusChangeListener mapStatusListener = new OnMapStatusChangeListener() {

		@Override
		public void onMapStatusChangeStart(MapStatus status) {
		}

		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
		}

		@Override
		public void onMapStatusChange(MapStatus status) {
			// Keeps the open window pinned to its point while the map pans or zooms; the point
			// comes from the tag set by showLocationInfo or showLocusPoint.
			if (infoWindow.root.getVisibility() == View.VISIBLE) {
				final LatLng ll = (LatLng) infoWindow.root.getTag();
				moveInfoWindow(ll, false, true);
			}

		}
	};

	private OnMarkerClickListener markerClickListener = new OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			// A second tap on the marker that is already shown closes the window instead of
			// redrawing it.
			if (infoWindow.root.getVisibility() == View.VISIBLE
					&& selectedMarker == marker) {
				hideInfoWindow();
			} else {
				selectedMarker = marker;
				Bundle bundle = marker.getExtraInfo();
				// Track and live markers both store their data under the key "extra", and the
				// stored type selects which window content is built.
				Parcelable p = bundle.getParcelable("extra");
				if (p instanceof LocusResult) {
					LocusResult elr = (LocusResult) p;
					// The animation flag is true for the start and end points and for any point
					// flagged isFirst.
					showLocusPoint(elr,
							elr.next == null || elr.pre == null || elr.isFirst);
				} else if (p instanceof LocationResult) {
					LocationResult lr = (LocationResult) p;
					if (infoWindow.root.getVisibility() == View.VISIBLE
							&& lr.equals(selectedLocation)) {
						hideInfoWindow();
						selectedLocation = null;
					} else
						showLocationInfo(lr);
				}
			}
			return false;
		}
	};

	/**
	 * Expects a compact timestamp: "YYYYMMDDhhmmss" becomes "YYYY-MM-DD  hhmmss" after three
	 * inserts, then "YYYY-MM-DD  hh:mmss", and dropping the last two characters gives "YYYY-MM-DD
	 * hh:mm". Input shorter than 10 characters makes insert throw.
	 */
	private void setTimeText(TextView dateText, String time) {
		StringBuilder sb = new StringBuilder(time);
		sb.insert(4, "-").insert(7, "-").insert(10, "  ").insert(14, ":");
		sb.delete(sb.length() - 2, sb.length());
		dateText.setText(sb.toString());
	}

	/**
	 * Points that already have a marker, so replay and seeking never add a second marker for the
	 * same point.
	 */
	protected ArrayList<LocusResult> drawnPoints = new ArrayList<LocusResult>();
	protected SeekBar progressBar;
	protected ImageView playButton;
	/**
	 * Incremented on every showLocusPoint; a geocode callback updates the window only if the count
	 * it captured is still current.
	 */
	protected int geocodeCount = 0;
	/**
	 * Last live location shown, kept so redrawLastLocation can draw it again after the map is
	 * cleared.
	 */
	protected LocationResult latestLocation;

	/**
	 * Runs on the main thread and does the map work for the playback thread: what 0 draws one
	 * point, what 1 fits the whole track, and what 3 refreshes marker icons.
	 */
	protected Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				LocusResult lr = (LocusResult) msg.obj;
				// A point that already has a marker, for example after seeking back, is only
				// re-centred and shown in the window.
				if (!drawnPoints.contains(lr)) {
					addLocusMarker(lr, true);
				} else {
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newLatLng(lr.latlng));
					showLocusPoint(lr, false);
				}
				// On the last point the button reverts to play, and 1.5 s later the camera fits
				// the whole track.
				if (lr.next == null) {
					atEnd = true;
					playButton.setBackgroundResource(R.drawable.play_select);
					playHandler.sendEmptyMessageDelayed(1, 1500);
				}
				// Progress counts points shown, so index 0 gives 1 and the last point gives the
				// maximum set in drawLocus.
				progressBar.setProgress(locusList.indexOf(lr) + 1);
			}
				break;
			case 1: {
				final LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LocusResult lr : locusList) {
					builder.include(lr.latlng);
				}
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newLatLngBounds(builder.build()));
			}
				break;
			case 3:

				refreshMarkerIcons();
				break;
			}
		}
	};

	class InfoWindowHolder {
		public View root;
		public TextView nameText;
		public TextView addressText;
		public TextView dateText;
		public TextView batteryText;
		public ImageView batteryIcon;
		public ImageView locationTypeIcon;
		public View rightButton;
		public View leftButton;
	}

	@Override
	public void hideInfoWindow() {
		// Clearing the animation first stops a running show or hide spin before visibility is set.
		if (infoWindow.root.getVisibility() == View.VISIBLE) {
			infoWindow.root.clearAnimation();
			infoWindow.root.setVisibility(View.INVISIBLE);
			infoWindowLifted = false;
		}
	}

	@Override
	public void zoomTo(int value) {
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(value));
	}

	@Override
	public void seekTo(int index, boolean animate) {
		if (locusList == null || locusList.isEmpty()) {
			return;
		}
		// After the end the walk starts again at the first point, so the full-length branch below
		// redraws any missing markers.
		if (atEnd) {
			currentPoint = locusList.get(0);
		}
		playing = false;
		playButton.setBackgroundResource(R.drawable.play_select);
		MapStatusUpdate update;
		if (index == 0) {
			update = MapStatusUpdateFactory
					.newLatLng(locusList.get(0).latlng);
			baiduMap.setMapStatus(update);
			if (animate) {
				showLocusPoint(locusList.get(0), true);
			}
		} else if (index == locusList.size()) {
			// Draws every remaining point from the cursor to the end, leaving currentPoint null
			// and atEnd set.
			while (currentPoint != null) {
				if (!drawnPoints.contains(currentPoint)) {
					addLocusMarker(currentPoint, false);
				}
				currentPoint = currentPoint.next;
			}
			atEnd = true;
			update = MapStatusUpdateFactory
					.newLatLng(locusList.get(index - 1).latlng);
			baiduMap.setMapStatus(update);
			if (animate) {
				showLocusPoint(locusList.get(index - 1), true);
			}
		} else {
			locusList.indexOf(currentPoint);
			// For index 3 this is locusList.get(2); the walk starts at the first point, draws
			// points 0 to 2 and stops with currentPoint on point 3, whose pre is point 2.
			LocusResult locusResult = locusList.get(index - 1);
			atEnd = false;
			currentPoint = locusList.get(0);
			while (currentPoint.pre != locusResult) {
				if (!drawnPoints.contains(currentPoint)) {
					addLocusMarker(currentPoint, false);
				}
				currentPoint = currentPoint.next;
			}
			update = MapStatusUpdateFactory.newLatLng(locusResult.latlng);
			baiduMap.setMapStatus(update);
			if (animate) {
				showLocusPoint(locusResult, false);
			}
		}
	}

	/**
	 * 1, 2 and 3 pick the satellite, base-station and Wi-Fi icons; the tag holds the label that
	 * the left button's toast reads, and other values leave the icon as it was.
	 */
	protected void setLocationTypeIcon(ImageView deviceIcon, int positiontype) {
		if (positiontype == 1) {
			deviceIcon.setImageResource(R.drawable.showinfo_satellite_image);
			deviceIcon.setTag(activity.getString(R.string.gps_location));
		} else if (positiontype == 2) {
			deviceIcon.setImageResource(R.drawable.showinfo_tracksign_image);
			deviceIcon.setTag(activity
					.getString(R.string.base_station_location));
		} else if (positiontype == 3) {
			deviceIcon.setImageResource(R.drawable.infowindow_positiontype_wifi);
			deviceIcon
					.setTag(activity.getString(R.string.wifi_location));
		}
	}

	protected void setBatteryView(ImageView batteryIcon,
			TextView batteryText, int battery, int batteryBar) {
		batteryText.setText(battery + "%");
		// The tag is read back by the right button's toast.
		batteryText.setTag(battery + "%");
		if (batteryBar > 0) {
			switch (batteryBar) {
			case 1:
				batteryIcon.setBackgroundResource(R.drawable.battery_0);
				break;
			case 2:
				batteryIcon.setBackgroundResource(R.drawable.battery_1);
				break;
			case 3:
				batteryIcon.setBackgroundResource(R.drawable.battery_2);
				break;
			case 4:
				batteryIcon.setBackgroundResource(R.drawable.battery_3);
				break;
			default:
				batteryIcon.setBackgroundResource(R.drawable.battery_4);
				break;
			}
		} else {
			if (battery >= 79) {
				batteryIcon.setBackgroundResource(R.drawable.battery_4);
			} else if (battery >= 56) {
				batteryIcon.setBackgroundResource(R.drawable.battery_3);
			} else if (battery >= 42) {
				batteryIcon.setBackgroundResource(R.drawable.battery_2);
			} else if (battery >= 35) {
				batteryIcon.setBackgroundResource(R.drawable.battery_1);
			} else {
				batteryIcon.setBackgroundResource(R.drawable.battery_0);
			}
		}
	}

	protected void setTimeText(TextView dateText, String time, String address) {
		StringBuilder sb = new StringBuilder(time);
		sb.insert(4, "-").insert(7, "-").insert(10, "  ").insert(14, ":");
		sb.delete(sb.length() - 2, sb.length());
		dateText.setText(sb.toString());
	}

	protected void moveInfoWindow(LatLng ll, boolean show, boolean goLiftUp) {
		if (released) {
			return;
		}
		// Wall-clock time, compared with lastHideTime, which is set from the same clock further
		// down.
		final long current = System.currentTimeMillis();
		if (current - lastHideTime < 750) {
			return;
		}
		Point p = null;
		// Projection can fail, for example before the map is laid out; the exception leaves p null
		// and the call does nothing.
		try {
			p = baiduMap.getProjection().toScreenLocation(ll);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (p == null) {
			return;
		}
		// The point must lie inside the map view and at least bottomMargin from its top, so the
		// window above it has room.
		final boolean visible = p.x >= 0 && p.y >= bottomMargin
				&& this.mapView.getWidth() >= p.x
				&& this.mapView.getHeight() >= p.y;
		if (visible) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoWindow.root
					.getLayoutParams();
			// Margins act as screen coordinates: the bottom edge sits bottomMargin above the point
			// and the window is centred on it. For a point at (300, 500), a 200x120 window and a
			// 48 px margin, topMargin is 332 and leftMargin 200, before the lift.
			params.topMargin = p.y - infoWindow.root.getHeight()
					- bottomMargin;
			params.leftMargin = p.x - infoWindow.root.getWidth() / 2;
			// The large lift applies only while infoWindowLifted is false and the caller asks for
			// it; otherwise the window rises by the small offset.
			if (!infoWindowLifted && goLiftUp) {
				params.topMargin -= liftOffset;
			} else {
				params.topMargin -= smallOffset;
			}
			infoWindow.root.setLayoutParams(params);
			if (show) {
				// Showing without the lift marks the window as lifted, so later map moves keep it
				// at the small offset.
				if (!goLiftUp) {
					infoWindowLifted = true;
				}
				infoWindow.root.setVisibility(View.VISIBLE);
				AnimationUtils.showWithSpin(infoWindow.root, 0, 0);
				AnimationUtils.slideIn(infoWindow.leftButton, false);
				AnimationUtils.slideIn(infoWindow.rightButton, true);
			}
		} else {
			// When the point leaves the view the window spins out, and the 750 ms guard above
			// keeps map-move calls from showing it again straight away.
			if (infoWindow.root.getVisibility() == View.VISIBLE) {
				AnimationUtils.slideOut(infoWindow.leftButton, false);
				AnimationUtils.slideOut(infoWindow.rightButton, true);
				AnimationUtils.hideWithSpin(infoWindow.root, 0, 0);
				lastHideTime = current;
				infoWindowLifted = false;
			}
		}
	}

	protected void showLocationInfo(LocationResult loc) {
		if (loc.latlng == null) {
			return;
		}
		try {
			selectedLocation = loc;
			// The name is filled only once the terminal cache exists; otherwise the previous text
			// stays.
			if (GlobalState.userTerminalInfoCache != null) {
				infoWindow.nameText.setText(TerminalUtils
						.terminalName(loc.terminalid));
			}
			infoWindow.addressText.setText(loc.address);
			setTimeText(infoWindow.dateText, loc.datetime, loc.address);
			setBatteryView(infoWindow.batteryIcon,
					infoWindow.batteryText, loc.battery,
					loc.batteryBar);
			setLocationTypeIcon(infoWindow.locationTypeIcon,
					loc.positiontype);
			// The tag is what the map status listener reads to keep the window on this point.
			infoWindow.root.setTag(loc.latlng);
			// Any exception while filling the views is swallowed, so the window simply does not
			// appear.
			moveInfoWindow(loc.latlng, true, true);
		} catch (Exception e) {
		}

	}

	@Override
	public void showLocation(LocationResult loc, boolean clear) {
		// clear removes every overlay, including track markers, and forgets the live markers.
		if (clear) {
			clearOverlays();
			markers.clear();
		}
		// A zero coordinate counts as no fix, so nothing is drawn and no address lookup is made.
		if (loc == null || loc.baidulat == 0 || loc.baidulng == 0) {
			return;
		}
		loc.datetime = MapUtils.keepLatestTimestamp(loc.terminalid, loc.datetime);
		// Coordinates arrive as integer micro-degrees: 39915000 becomes 39.915.
		loc.latlng = new LatLng(loc.baidulat / 1e6, loc.baidulng / 1e6);
		BitmapDescriptor icon = MarkerIconCache.trackIcon();
		Bundle bundle = new Bundle();
		bundle.putParcelable("extra", loc);
		MarkerOptions options = new MarkerOptions().position(loc.latlng)
				.extraInfo(bundle).icon(icon).anchor(0.5f, 1).zIndex(1000);
		if (!released) {
			markers.add((Marker) baiduMap.addOverlay(options));
			baiduMap.setMapStatus(MapStatusUpdateFactory
					.newLatLng(loc.latlng));

			onLatestDrawn(loc);
		}
		// Runs even after release; the answer may open the info window for this location.
		resolveLocationAddress(loc);
		latestLocation = loc;

	}

	private void onLatestDrawn(LocationResult loc) {
	}

	private void addMarkerOverlay(LocusResult lr,
			BitmapDescriptor icon, int zIndex, float rotate, float offsetX,
			float offsetY) {
		final Bundle b = new Bundle();
		b.putParcelable("extra", lr);
		MarkerOptions option = new MarkerOptions().position(lr.latlng)
				.extraInfo(b).icon(icon).anchor(offsetX, offsetY).zIndex(zIndex)
				.rotate(rotate);
		// Recorded before the released check, so replay bookkeeping advances even when nothing is
		// drawn.
		drawnPoints.add(lr);
		if (!released) {
			baiduMap.addOverlay(option);
		}
	}

	/**
	 * Returns true when the marker belongs to loc's terminal after writing curdatetime into its
	 * stored location. A new Bundle is set so the marker keeps the updated copy; a failed cast or
	 * lookup returns false.
	 */
	private boolean updateMarkerIfSame(LocationResult loc, Marker m) {
		try {
			LocationResult cached = (LocationResult) m.getExtraInfo()
					.getParcelable("extra");
			if (cached.terminalid.equals(loc.terminalid)) {
				cached.datetime = loc.curdatetime;
				Bundle bundle = new Bundle();
				bundle.putParcelable("extra", cached);
				m.setExtraInfo(bundle);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reverse geocodes loc's raw coordinates asynchronously and stores the returned address on
	 * loc.
	 */
	protected void resolveLocationAddress(final LocationResult loc) {
		GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener l = new OnGetGeoCoderResultListener() {

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null
						&& result.error != SearchResult.ERRORNO.NO_ERROR) {
				}
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					// Results are dropped when there is no terminal list to check against.
					if (GlobalState.terminalList == null
							|| GlobalState.terminalList.isEmpty()
							|| infoWindow == null) {
						return;
					}
					loc.address = (result.getAddress());
					// With no terminal selected, only the first terminal in the list may open the
					// window; otherwise only the selected one.
					if (GlobalState.currentTerminal == null) {
						if (loc.terminalid
								.equals(GlobalState.terminalList.get(0).terminalid)) {
							showLocationInfo(loc);
						}
					} else {
						if (loc.terminalid
								.equals(GlobalState.currentTerminal.terminalid)) {
							showLocationInfo(loc);
						}
					}
				}
			}
		};
		geoCoder.setOnGetGeoCodeResultListener(l);
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
				.location(new LatLng(loc.baidulat / 1e6,
						loc.baidulng / 1e6)));
	}

	protected void addLocusMarker(LocusResult lr, boolean fromPlayback) {
		// Z order: the start point uses 999 and the end point uses 1000. Middle points take
		// increasing values from the static nextZIndex, starting at 2, so later points draw on
		// top. nextZIndex is reset to 2 whenever the map is cleared.
		BitmapDescriptor icon = null;
		float rotation = 0;
		float offsetX = 0.5f;
		float offsetY = 1.0f;
		int zIndex;
		if (lr.pre == null) {
			zIndex = 999;
			icon = MarkerIconCache.startPointIcon();
			offsetX = 0.5f;
			offsetY = 1.0f;
		} else if (lr.next == null) {
			icon = MarkerIconCache.endPointIcon();
			zIndex = 1000;
			offsetX = 0.5f;
			offsetY = 1.0f;
		} else {
			zIndex = nextZIndex;
			nextZIndex++;
			if (lr.positiontype == 1) {
				icon = MarkerIconCache.violetPointIcon();
			} else {
				icon = MarkerIconCache.bluePointIcon();
			}
			// A middle point is anchored at its centre and rotated to its bearing, unlike the
			// start and end pins, which are anchored at the bottom.
			rotation = lr.rotate;
			// 361 marks a bearing that has not been computed yet
			if (rotation == 361) {
				// The computed bearing is written back to lr, so each point's bearing is worked
				// out once.
				lr.rotate = MapUtils.bearingBetween(lr, lr.next);
				rotation = lr.rotate;
			}
			offsetX = 0.5f;
			offsetY = 0.5f;
		}
		addMarkerOverlay(lr, icon, zIndex, rotation, offsetX, offsetY);
		if (showPolyline) {
			drawTrail(lr);
		}
		// Pans only when the new point is outside the usable map area, so the camera follows the
		// replay without moving on every point.
		if (isOutOfView(lr.latlng)) {
			MapStatusUpdate update = MapStatusUpdateFactory
					.newLatLng(lr.latlng);

			baiduMap.animateMapStatus(update);
		}
	}

	@Override
	public void applyMapType(String mapType) {
		MapUtils.applyBaiduMapType(mapType, baiduMap);
	}

	/**
	 * Turns the list into a doubly linked chain; for three points: [0].next=[1], [1].pre=[0],
	 * [1].next=[2], [2].pre=[1]. The first point's pre and the last point's next are not touched.
	 */
	protected void linkLocusPoints(List<LocusResult> locusList) {
		for (int i = 0; i < locusList.size(); i++) {
			LocusResult lr = locusList.get(i);
			// A zero latitude has no usable position, so the point is placed at the current map
			// centre.
			if (lr.baidulat == 0) {
				lr.latlng = baiduMap.getMapStatus().target;

			} else {
				lr.latlng = new LatLng(lr.baidulat / 1e6,
						lr.baidulng / 1e6);

			}
			if (i != 0) {
				lr.pre = locusList.get(i - 1);
			}
			if (i != locusList.size() - 1) {
				lr.next = locusList.get(i + 1);
			}
		}
	}

	@Override
	public void setMyLocationEnabled(boolean enabled) {
	}

	protected void refreshMarkerIcons() {
	}

	protected void drawTrail(LocusResult lr) {
		// Each segment joins a point to its predecessor, so the start point draws no line.
		if (lr.pre == null) {
			return;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(lr.latlng);
		points.add(lr.pre.latlng);
		// zIndex 1 keeps the line beneath every marker, whose z values start at 2.
		PolylineOptions mOverlayOptions = new PolylineOptions()
				.color(Color.MAGENTA).points(points).width(6).zIndex(1);
		if (!released) {
			baiduMap.addOverlay(mOverlayOptions);
		}
	}

	@Override
	public void updateLocationTime(LocationResult loc) {
		// Only the first marker for the terminal is updated.
		for (Marker m : markers) {
			if (updateMarkerIfSame(loc, m)) {
				break;
			}
		}
		// The window's time is refreshed only when it shows this terminal's live location and no
		// replay is running.
		if (selectedLocation != null
				&& infoWindow.root.getVisibility() == View.VISIBLE
				&& loc.terminalid.equals(selectedLocation.terminalid)
				&& !playing) {
			setTimeText(infoWindow.dateText, loc.curdatetime);
		}

	}

	@Override
	public void pausePlayback() {
		// This remembers whether playback was running, so resumePlayback can resume it later.
		resumeAfterPause = playing;
		if (playButton != null) {
			playButton.setBackgroundResource(R.drawable.play_select);
		}
		// The playback thread checks this flag after each post and exits, so at most one more
		// point is drawn.
		playing = false;
	}

	@Override
	public void resumePlayback() {
		if (resumeAfterPause) {
			resumeAfterPause = false;
			// The null arguments are read only by drawLocus's setup branch, which runs just when
			// currentPoint is null and atEnd is false.
			drawLocus(null, false, null, null, null, null);
		}
	}

	@Override
	public void setPlaybackFinished(boolean loading) {
		// Setting atEnd directly makes the next drawLocus restart from the first point.
		atEnd = loading;
	}

	@Override
	public void stopPlayback() {
		// Clearing the cursor and atEnd sends the next drawLocus through its full setup branch
		// with new arguments.
		playing = false;
		currentPoint = null;
		atEnd = false;
		clearOverlays();
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
	}

	@Override
	public void showNextPoint() {
		if (currentPoint == null) {
			return;
		}
		playing = false;
		playButton.setBackgroundResource(R.drawable.play_select);
		// Shows the cursor point and then advances the cursor, keeping it one point ahead of what
		// is on screen.
		if (!drawnPoints.contains(currentPoint)) {
			addLocusMarker(currentPoint, false);
		}
		MapStatusUpdate update = MapStatusUpdateFactory
				.newLatLng(currentPoint.latlng);
		baiduMap.setMapStatus(update);
		showLocusPoint(currentPoint, false);
		currentPoint = currentPoint.next;
		progressBar.setProgress(progressBar.getProgress() + 1);
		if (currentPoint == null) {
			atEnd = true;
		}
	}

	@Override
	public void showPreviousPoint() {
		boolean wasAtEnd = false;
		// At the end the cursor is null, so it is rebuilt from the second-to-last point, which is
		// shown directly without stepping back twice.
		if (atEnd && currentPoint == null) {
			currentPoint = locusList.get(locusList.size() - 1).pre;
			atEnd = currentPoint == null;
			wasAtEnd = true;
		}
		// Because the cursor is one ahead, the shown point is currentPoint.pre and the one before
		// it is currentPoint.pre.pre; with no such point there is nothing to step back to.
		if (currentPoint == null || currentPoint.pre == null
				|| currentPoint.pre.pre == null) {
			return;
		}
		playing = false;
		playButton.setBackgroundResource(R.drawable.play_select);
		if (!wasAtEnd) {
			// For a cursor on point 6 (point 5 shown) this shows point 4 and leaves the cursor on
			// point 5; markers already drawn stay on the map.
			currentPoint = currentPoint.pre.pre;
		}
		MapStatusUpdate update = MapStatusUpdateFactory
				.newLatLng(currentPoint.latlng);
		baiduMap.setMapStatus(update);
		showLocusPoint(currentPoint, false);
		currentPoint = currentPoint.next;
		progressBar.setProgress(progressBar.getProgress() - 1);
	}

	@Override
	public void drawLocus(List<LocusResult> locusList, boolean showPolyline,
			final SeekBar progressBar, ImageView playButton,
			ImageView clearButton, ImageView nextButton) {
		// A second call while playing is ignored; pause first to restart.
		if (playing) {
			return;
		}
		hideInfoWindow();
		// Fresh state: store the new track and controls, clear the map, link the points and start
		// at the first one with zoom 15.
		if (currentPoint == null && !atEnd) {
			this.showPolyline = showPolyline;
			this.locusList = locusList;
			this.progressBar = progressBar;
			this.playButton = playButton;
			// The maximum equals the point count, matching the index + 1 progress set by the
			// handler.
			progressBar.setMax(this.locusList.size());
			clearOverlays();
			drawnPoints.clear();
			linkLocusPoints(this.locusList);
			currentPoint = this.locusList.get(0);
			baiduMap.setMapStatus(MapStatusUpdateFactory
					.zoomTo(15));
		}
		// Replaying after the end wipes the map, resets z order and cancels the pending
		// fit-to-track message so it cannot move the camera mid-replay.
		if (atEnd) {
			nextZIndex = 2;
			currentPoint = this.locusList.get(0);
			playHandler.removeMessages(1);
			clearOverlays();
			drawnPoints.clear();
			atEnd = false;
		}
		this.playButton.setBackgroundResource(R.drawable.stop_select);
		playing = true;
		// The thread only hands points to playHandler; all map drawing happens on the main thread.
		new Thread() {
			@Override
			public void run() {
				while (true) {
					Message msg = Message.obtain();
					msg.what = 0;
					// The point is captured before the cursor advances, so the message always
					// carries the point to draw and the cursor the one after it.
					msg.obj = currentPoint;
					currentPoint = currentPoint.next;
					playHandler.sendMessage(msg);
					if (!playing) {
						break;
					}
					// One second between points; playing is checked before and after the sleep so
					// a pause or seek stops the loop.
					SystemClock.sleep(1000);
					if (currentPoint == null) {
						break;
					}
					if (!playing) {
						break;
					}
				}
				playing = false;
			}

		}.start();
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void clearOverlays() {
		if (!released) {
			baiduMap.clear();
		}
		// New middle points start again at z 2 after the map is emptied.
		nextZIndex = 2;
		hideInfoWindow();
	}

	@Override
	public void release() {
		// Set first so that the clearing and hiding below no longer touch the map.
		released = true;
		stopPlayback();
		hideInfoWindow();
		activity = null;
	}

	@Override
	public void moveCameraTo(String lat, String lng, int alarmid) {
		// Arguments are decimal-degree strings; null or unparseable values leave the camera
		// unchanged.
		if (lat == null || lng == null) {
			return;
		}
		try {
			LatLng point = new LatLng(Double.parseDouble(lat),
					Double.parseDouble(lng));
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(
					point, 15));
		} catch (Exception e) {
		}

	}

	@Override
	public void drawLocations(List<LocationResult> locations) {
		// Replaces everything on the map with one marker per valid location and fits the camera to
		// them.
		clearOverlays();
		markers.clear();
		BitmapDescriptor icon = MarkerIconCache.trackIcon();
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();
		int invalid = 0;
		for (LocationResult loc : locations) {
			// Zero coordinates count as no fix and are skipped but counted.
			if (loc.baidulat == 0 || loc.baidulng == 0) {
				invalid++;
				continue;
			}
			loc.datetime = MapUtils.keepLatestTimestamp(loc.terminalid, loc.datetime);
			loc.latlng = new LatLng(loc.baidulat / 1e6,
					loc.baidulng / 1e6);
			resolveLocationAddress(loc);
			Bundle bundle = new Bundle();
			bundle.putParcelable("extra", loc);
			MarkerOptions options = new MarkerOptions().position(loc.latlng)
					.extraInfo(bundle).icon(icon).anchor(0.5f, 1).zIndex(1000);
			if (!released) {
				markers.add((Marker) baiduMap.addOverlay(options));
			}
			builder.include(loc.latlng);
		}
		// When no location was drawn, which includes an empty list, the camera is left where it
		// is, since the bounds builder has no points.
		if (invalid == locations.size()) {
			return;
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory
				.newLatLngBounds(builder.build()));

	}

	/**
	 * The usable area excludes a strip of bottomMargin at the bottom; a projection failure counts
	 * as in view.
	 */
	protected boolean isOutOfView(LatLng latlng) {
		try {
			Point point = baiduMap.getProjection().toScreenLocation(latlng);
			if (!(point.x >= 0 && point.x <= this.mapView.getWidth()
					&& point.y >= 0 && point.y <= this.mapView.getHeight()
					- bottomMargin)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	protected InfoWindowHolder createInfoWindow() {
		final InfoWindowHolder holder = new InfoWindowHolder();
		final View root = View.inflate(activity, R.layout.custom_info_window,
				null);
		// The window is added to the activity's map container rather than as a map overlay, so it
		// is positioned by hand in moveInfoWindow.
		FrameLayout mapContainer = ((MyMainActivity) activity)
				.getMapContainer();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;// 以左上角为原点定位
		// Negative right and bottom margins pair with the top-left gravity above, so the view is
		// positioned by its top and left margins.
		params.rightMargin = -500;
		params.bottomMargin = -500;
		mapContainer.addView(root, params);
		holder.root = root;
		holder.locationTypeIcon = (ImageView) root
				.findViewById(R.id.infowindow_satellite_iv);
		holder.nameText = (TextView) root.findViewById(R.id.infowindow_name_tv);
		holder.addressText = (TextView) root
				.findViewById(R.id.infowindow_address_tv);
		holder.dateText = (TextView) root.findViewById(R.id.infowindow_date_tv);
		holder.batteryText = (TextView) root
				.findViewById(R.id.infowindow_battery_tv);
		holder.batteryIcon = (ImageView) root
				.findViewById(R.id.infowindow_battery_iv);
		holder.rightButton = root.findViewById(R.id.myinfowindow_right);
		holder.leftButton = root.findViewById(R.id.myinfowindow_left);
		// The button shows the battery text stored as a tag by setBatteryView.
		holder.rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String battery = (String) holder.batteryText.getTag();
				ToastUtil.showShort(activity, activity
						.getString(R.string.bettery_last) + battery);
			}
		});
		// The button shows the location type label stored as a tag by setLocationTypeIcon.
		holder.leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final String locationInfo = (String) holder.locationTypeIcon
						.getTag();
				ToastUtil.showShort(activity, activity
						.getString(R.string.current_point_is)
						+ locationInfo);

			}
		});
		return holder;
	}

	protected void showLocusPoint(LocusResult lr, boolean anim) {
		// Nothing is shown until a terminal is selected; the name comes from that terminal, not
		// from the point.
		if (GlobalState.currentTerminal != null) {
			try {
				infoWindow.nameText.setText(TerminalUtils
						.terminalName(GlobalState.currentTerminal.terminalid));
				// A cached address is reused; otherwise the field is blanked and filled when the
				// lookup returns.
				if (!TextUtils.isEmpty(lr.address)) {
					geocodeCount++;
					infoWindow.addressText.setText(lr.address);
					setTimeText(infoWindow.dateText, lr.dateTime, lr.address);
				} else {
					geocodeCount++;
					infoWindow.addressText.setText("");
					setTimeText(infoWindow.dateText, lr.dateTime, null);
					resolveAddress(lr, infoWindow.addressText, geocodeCount);
				}
				setBatteryView(infoWindow.batteryIcon,
						infoWindow.batteryText, lr.battery, lr.batteryBar);
				setLocationTypeIcon(infoWindow.locationTypeIcon, lr.positiontype);
				infoWindow.root.setTag(lr.latlng);
				moveInfoWindow(lr.latlng, true, anim);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Looks up the address for a track point and writes it into addressText only if count still
	 * matches geocodeCount, so a slow answer for an earlier point cannot overwrite the current
	 * one.
	 */
	protected void resolveAddress(final LocusResult lastLr,
			final TextView addressText, final int count) {
		GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener l = new OnGetGeoCoderResultListener() {

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null
						&& result.error != SearchResult.ERRORNO.NO_ERROR) {
				}
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					// The address is stored on the point even when the window has moved on, so
					// later showings skip the lookup.
					lastLr.address = result.getAddress();
					// only the most recent request may update the window
					if (geocodeCount == count && addressText != null) {
						try {
							addressText.setText(lastLr.address);
							setTimeText(infoWindow.dateText, lastLr.dateTime,
									lastLr.address);
						} catch (Exception e) {
						}
					}
				}
			}
		};
		geoCoder.setOnGetGeoCodeResultListener(l);
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
				.location(new LatLng(lastLr.baidulat / 1e6,
						lastLr.baidulng / 1e6)));
	}

	@Override
	public void redrawLastLocation(String terminalUid) {
		// Redraws the cached location only for the same terminal, clearing the map first.
		if (latestLocation != null
				&& latestLocation.terminalid.equals(terminalUid)) {
			showLocation(latestLocation, true);
		}
	}

	@Override
	public void redrawLastLocation(String datetime, String terminalUid) {
		if (latestLocation != null
				&& latestLocation.terminalid.equals(terminalUid)) {
			// The new time overwrites the cached one before redrawing, though showLocation still
			// passes it through keepLatestTimestamp.
			latestLocation.datetime = datetime;
			showLocation(latestLocation, true);
		}
	}

}
