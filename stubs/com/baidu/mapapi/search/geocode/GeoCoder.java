// Stand-in for the Baidu map SDK: com.baidu.mapapi.search.geocode.GeoCoder. A reverse
// lookup answers with the address of the nearest place of the stand-in place list
// (com.baidu.mapapi.search.core.PlaceList) within MAX_DISTANCE_METERS of the point, or
// RESULT_NOT_FOUND when none is that close. As with the SDK the answer comes later, on
// the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;

public class GeoCoder {
	public static final double MAX_DISTANCE_METERS = 3000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Only reverse lookup here; the SDK's GeoCoder also offers geocode and destroy.
	 */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option.location == null) {
			return false;
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(
				PlaceList.addressNear(option.location, MAX_DISTANCE_METERS));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}
