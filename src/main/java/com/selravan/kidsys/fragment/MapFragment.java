/*
 * Hosts one map view chosen by the static mapType and forwards the fragment lifecycle to it.
 * onCreateView builds only the Baidu view or only the Google view with a Google API client.
 * onActivityCreated wraps that view in a TrackViewCallback, applies the account's stored map style
 * and moves to the saved centre. onResume and onPause resume or pause playback, and onPause also
 * saves the centre for the next start. The client connects in onStart and disconnects in onStop,
 * and the static connected flag mirrors its state for other code.
 */
package com.selravan.kidsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.GoogleMapManager;
import com.selravan.kidsys.extra.LocusPlaybackController;
import com.selravan.kidsys.extra.MapUtils;
import com.selravan.kidsys.extra.TrackViewCallback;
import com.selravan.kidsys.extra.db.CacheDao;

/**
 * The main screen's map: a Baidu map (mapType 1) drawn by LocusPlaybackController or a Google map
 * (any other type) drawn by GoogleMapManager. Its view sits inside MyMainActivity's map container.
 * The last centre is saved per user under "lat"/"lng" (Baidu) or "lat2"/"lng2" (Google), where
 * the zone editors start from.
 */
public class MapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/** 1 Baidu, anything else Google. */
	public static int mapType;
	/** True while the Google API client is connected; address lookups wait for it. */
	public static boolean connected;

	/**
	 * Only one of the two views is created, chosen by mapType, and the other stays null, so
	 * mapType must not change while the fragment lives.
	 */
	private com.baidu.mapapi.map.MapView baiduMapView;
	private com.google.android.gms.maps.MapView googleMapView;
	/**
	 * Built only for Google maps and null on Baidu, hence the guards in onStart and onStop.
	 */
	private GoogleApiClient apiClient;
	private TrackViewCallback callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// a test may have chosen the map before the screen starts
		if (mapType == 0)
			mapType = MapUtils.getDefaultMapType(getActivity());
		if (mapType == 1) {
			baiduMapView = new com.baidu.mapapi.map.MapView(getActivity());
			return baiduMapView;
		}
		googleMapView = new com.google.android.gms.maps.MapView(getActivity());
		googleMapView.onCreate(savedInstanceState);
		// The client is only built here; it connects in onStart.
		apiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		return googleMapView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String userid = GlobalState.userId;
		if (mapType == 1) {
			callback = new LocusPlaybackController(baiduMapView, getActivity());
		} else {
			callback = new GoogleMapManager(googleMapView, getActivity());
		}
		String type = CacheDao.queryAccountData(getActivity(), userid);
		callback.applyMapType(type == null ? "2D" : type);
		// Example: for user "7", Baidu reads "lat7"/"lng7" and Google reads "lat27"/"lng27", the
		// same keys saveCentre writes.
		String suffix = mapType == 1 ? "" : "2";
		callback.moveCameraTo(ConfigPrefs.getString(getActivity(), "lat" + suffix + userid, null),
				ConfigPrefs.getString(getActivity(), "lng" + suffix + userid, null), 0);
	}

	public TrackViewCallback getCallback() {
		return callback;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (apiClient != null)
			apiClient.connect();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapType == 1)
			baiduMapView.onResume();
		else
			googleMapView.onResume();
		// Called without a null check because onActivityCreated, which sets callback, runs before
		// onResume in the fragment lifecycle.
		callback.resumePlayback();
	}

	@Override
	public void onPause() {
		// Playback pauses and the centre is saved while the map view is still active, before the
		// view itself is paused.
		callback.pausePlayback();
		saveCentre();
		if (mapType == 1)
			baiduMapView.onPause();
		else
			googleMapView.onPause();
		super.onPause();
	}

	/** Keeps the map centre for the zone editors' add mode. */
	private void saveCentre() {
		String userid = GlobalState.userId;
		double lat, lng;
		if (mapType == 1) {
			com.baidu.mapapi.model.LatLng target = baiduMapView.getMap().getMapStatus().target;
			// With no target the method returns and keeps the centre saved last time.
			if (target == null)
				return;
			lat = target.latitude;
			lng = target.longitude;
			// Stored as decimal text, e.g. 39.9 becomes "39.9", which onActivityCreated reads back
			// as a string.
			ConfigPrefs.putString2(getActivity(), "lat" + userid, String.valueOf(lat));
			ConfigPrefs.putString2(getActivity(), "lng" + userid, String.valueOf(lng));
		} else {
			CameraPosition position = googleMapView.getMap().getCameraPosition();
			if (position == null || position.target == null)
				return;
			lat = position.target.latitude;
			lng = position.target.longitude;
			ConfigPrefs.putString2(getActivity(), "lat2" + userid, String.valueOf(lat));
			ConfigPrefs.putString2(getActivity(), "lng2" + userid, String.valueOf(lng));
		}
	}

	@Override
	public void onStop() {
		// Cleared here as well as in the connection callbacks, so the flag is true only from
		// onConnected until the next stop, suspension or failure.
		connected = false;
		if (apiClient != null)
			apiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// These guards cover a fragment that is destroyed before its view or callback was made.
		if (callback != null)
			callback.release();
		if (mapType == 1) {
			if (baiduMapView != null)
				baiduMapView.onDestroy();
		} else if (googleMapView != null) {
			googleMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only the Google view gets low-memory and saved-state forwarding; on Baidu it is null and
		// both calls are skipped.
		if (googleMapView != null)
			googleMapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (googleMapView != null)
			googleMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onConnected(Bundle bundle) {
		connected = true;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		connected = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		connected = false;
	}
}
