/*
 * Inflates a layout with an icon and two text lines, then stacks a plain full-size view beneath it
 * to take clicks. setWifiEnabled switches the icon and both texts between two fixed sets of
 * resources.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;

public class WifiStatusView extends LinearLayout {
	private final ImageView iconView;
	private final TextView nameText;
	private final TextView detailText;
	/**
	 * Only this view receives the listener, so taps on the inflated content above it do not reach
	 * the listener passed to setOnClickBottomListener.
	 */
	private View clickOverlay;

	public WifiStatusView(Context context) {
		super(context);

		setOrientation(VERTICAL);
		// Inflating with a null parent drops the layout root's own layout params, so addView
		// supplies match-parent width and wrap-content height.
		View root = LayoutInflater.from(context).inflate(
				R.layout.track_change_layout, null);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		iconView = (ImageView) root.findViewById(R.id.wifi_icon_iv);
		nameText = (TextView) root.findViewById(R.id.wifi_name_tv);
		detailText = (TextView) root.findViewById(R.id.wifi_detail_tv);

		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		clickOverlay = new View(context);
		addView(clickOverlay, params);
	}

	public void setOnClickBottomListener(View.OnClickListener listener) {
		clickOverlay.setOnClickListener(listener);
	}

	public void setWifiEnabled(boolean enabled) {
		if (enabled) {
			iconView.setImageResource(R.drawable.base_station_and_wifi);
			nameText.setText(R.string.base_station_and_wifi);
			detailText.setText(R.string.open_show_basestation1);
		} else {
			iconView.setImageResource(R.drawable.showinfo_tracksign_image);
			nameText.setText(R.string.base_station_location);
			detailText.setText(R.string.open_show_basestation2);
		}
	}
}
