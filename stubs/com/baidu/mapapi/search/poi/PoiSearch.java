// Stand-in for the Baidu map SDK: com.baidu.mapapi.search.poi.PoiSearch. A nearby search
// answers from the stand-in place list (com.baidu.mapapi.search.core.PlaceList): the places
// within the radius of the centre whose name, address or kind contains the keyword (any
// case), nearest first, the page pageNum (from 0) of pageCapacity of them. As with the SDK the
// answer comes later, on the main thread; after destroy() nothing more is delivered.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;
	private boolean destroyed;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchNearby(final PoiNearbySearchOption option) {
		if (option.location == null || option.keyword == null || destroyed) {
			return false;
		}
		String keyword = option.keyword.trim().toLowerCase();
		List<String> kinds = new ArrayList<String>();
		List<PoiInfo> places = PlaceList.places(kinds);
		final Map<PoiInfo, Double> distances = new HashMap<PoiInfo, Double>();
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (int i = 0; i < places.size(); i++) {
			PoiInfo place = places.get(i);
			double distance = DistanceUtil.getDistance(option.location, place.location);
			boolean matches = place.name.toLowerCase().contains(keyword)
					|| place.address.toLowerCase().contains(keyword)
					|| kinds.get(i).toLowerCase().contains(keyword);
			if (matches && distance <= option.radius) {
				distances.put(place, distance);
				found.add(place);
			}
		}
		Collections.sort(found, new Comparator<PoiInfo>() {
			@Override
			public int compare(PoiInfo a, PoiInfo b) {
				return Double.compare(distances.get(a), distances.get(b));
			}
		});
		int from = Math.min(found.size(), option.pageCapacity * option.pageNum);
		final PoiResult result = new PoiResult(new ArrayList<PoiInfo>(
				found.subList(from, Math.min(found.size(), from + option.pageCapacity))));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && !destroyed) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}
}
