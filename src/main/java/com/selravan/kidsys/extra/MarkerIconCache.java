package com.selravan.kidsys.extra;

import android.util.SparseArray;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.selravan.kidsys.R;

/**
 * Baidu marker icons, each made once from its drawable and shared (callers compare icons by
 * identity).
 */
public class MarkerIconCache {
	/**
	 * SparseArray is not thread-safe, so every access goes through the synchronized get.
	 */
	private static final SparseArray<BitmapDescriptor> cache = new SparseArray<BitmapDescriptor>();

	/**
	 * There is one descriptor per drawable id for the process lifetime, and entries are never
	 * removed.
	 */
	private static synchronized BitmapDescriptor get(int resId) {
		BitmapDescriptor d = cache.get(resId);
		if (d == null) {
			d = BitmapDescriptorFactory.fromResource(resId);
			cache.put(resId, d);
		}
		return d;
	}

	/** The live fix pin. */
	public static BitmapDescriptor trackIcon() {
		return get(R.drawable.track_image);
	}

	public static BitmapDescriptor startPointIcon() {
		return get(R.drawable.start_point);
	}

	public static BitmapDescriptor endPointIcon() {
		return get(R.drawable.end_point);
	}

	/** A GPS point of a track. */
	public static BitmapDescriptor violetPointIcon() {
		return get(R.drawable.violet_point);
	}

	/** A base-station or wifi point of a track. */
	public static BitmapDescriptor bluePointIcon() {
		return get(R.drawable.blue_point);
	}

	public static BitmapDescriptor safezoneCenterIcon() {
		return get(R.drawable.safezoom_center_point);
	}

	/** The icon of a way of moving (the movetypes LocusPlaybackController colours); null for others. */
	public static BitmapDescriptor moveTypeIcon(int movetype) {
		// Only 0 to 4, 7 and 8 have icons; 5, 6 and any other value return null.
		switch (movetype) {
		case 0:
			return get(R.drawable.movetype_0);
		case 1:
			return get(R.drawable.movetype_1);
		case 2:
			return get(R.drawable.movetype_2);
		case 3:
			return get(R.drawable.movetype_3);
		case 4:
			return get(R.drawable.movetype_4);
		case 7:
			return get(R.drawable.movetype_7);
		case 8:
			return get(R.drawable.movetype_8);
		}
		return null;
	}

	/** The start pin is the same for every way of moving. */
	public static BitmapDescriptor startPointIconForType(int movetype) {
		// movetype is ignored here.
		return startPointIcon();
	}

	/** The end pin is the same for every way of moving. */
	public static BitmapDescriptor endPointIconForType(int movetype) {
		return endPointIcon();
	}

	/** A GPS point: the icon of its way of moving, else the plain GPS point. */
	public static BitmapDescriptor defaultIconForType(int movetype) {
		BitmapDescriptor d = moveTypeIcon(movetype);
		// A type without an icon, such as 5 or 6, falls back to the violet GPS point.
		return d != null ? d : violetPointIcon();
	}
}
