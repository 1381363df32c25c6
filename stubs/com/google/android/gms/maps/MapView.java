// Stand-in for Google Play services maps: com.google.android.gms.maps.MapView, a real
// ViewGroup that hands over its map (getMap(), or getMapAsync, which calls back at once).
// Lifecycle calls: onCreate, onResume, onPause, onDestroy, onLowMemory, onSaveInstanceState.
// The map surface shows the map type as a plain colour and passes taps to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
		addView(new Surface(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public GoogleMap getMap() {
		return map;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}

	/** Nothing is rendered in the background here, so the lifecycle calls change nothing
	 * but destroy, which empties the map. */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	private final class Surface extends View {
		Surface(Context context) {
			super(context);
			setClickable(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(map.mapType == 2 ? Color.rgb(60, 90, 60) : Color.rgb(232, 232, 226));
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
