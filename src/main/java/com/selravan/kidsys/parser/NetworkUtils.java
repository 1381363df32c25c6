package com.selravan.kidsys.parser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selravan.kidsys.extra.NetworkHelper;

/**
 * Small static helpers: degree conversion, network check and sizing a ListView that sits inside
 * a ScrollView to show all its rows.
 */
public class NetworkUtils {

	/**
	 * 180 gives PI and 90 gives PI / 2.
	 */
	public static double toRadians(double deg) {
		return deg * Math.PI / 180.0;
	}

	public static boolean isNetworkConnected(Context context) {
		return NetworkHelper.isNetworkAvailable(context);
	}

	/** Sets the list's height to the sum of its rows plus dividers. */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
			// height.
			item.measure(0, 0);
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers. Three rows of 40 px with 2 px dividers give 124; no rows
		// give 0.
		params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
