// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.MapView, a real ViewGroup that
// hands over its BaiduMap. Like the SDK's view it starts with four children (map surface,
// logo, scale bar, zoom buttons), which the app removes by index. The surface shows the
// map type as a plain colour and passes taps to the map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
		addView(new Surface(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(new View(context), new LayoutParams(0, 0)); // logo
		addView(new View(context), new LayoutParams(0, 0)); // scale bar
		addView(new View(context), new LayoutParams(0, 0)); // zoom buttons
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Nothing runs in the background here, so resume and pause change nothing. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (right > left && bottom > top) {
			map.onViewLaidOut();
		}
	}

	private final class Surface extends View {
		Surface(Context context) {
			super(context);
			setClickable(true);
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			canvas.drawColor(map.mapType == 2 ? Color.rgb(60, 90, 60) : Color.rgb(238, 234, 224));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				map.tapAt((int) event.getX(), (int) event.getY());
				performClick();
			}
			return true;
		}
	}
}
