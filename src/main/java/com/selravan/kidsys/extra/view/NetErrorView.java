/*
 * Shows a one-line network warning as a horizontal bar on the net_error_bg background, with a
 * square icon followed by the warning text, both centred vertically.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;

public class NetErrorView extends LinearLayout{

	public NetErrorView(Context context) {
		super(context);
		this.setOrientation(HORIZONTAL);
		this.setBackgroundResource(R.drawable.net_error_bg);
		
		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.net_error);
		int length = DensityUtil.dip2px(context, 20);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(length, length);
		params.gravity = Gravity.CENTER_VERTICAL;
		// The icon's left and right margins are half its side, for example 10 when the side is 20,
		// which spaces it from the bar edge and from the text.
		params.setMargins(length/2, 0, length/2, 0);
		this.addView(iv, params);
		
		TextView tv = new TextView(context);
		tv.setText(getContext().getString(R.string.network_warning_desc));
		tv.setTextColor(getResources().getColor(R.color.text1));
		tv.setSingleLine(true);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_VERTICAL;
		this.addView(tv, params2);
	}
	
}
