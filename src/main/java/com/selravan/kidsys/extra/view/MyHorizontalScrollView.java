/*
 * HorizontalScrollView that passes each scroll change, after the base handling, to one optional
 * listener along with itself and the new and old offsets.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to a listener (the weight rulers read
 * the chosen value off the scroll position).
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private HorizontalScrollChangedListener scrollChangedListener;

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only one listener is kept: a new one replaces the old, and null stops the reports.
	 */
	public void setScrollChangedListener(HorizontalScrollChangedListener listener) {
		this.scrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, scrolling behaves as in the base class.
		if (scrollChangedListener != null) {
			scrollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public interface HorizontalScrollChangedListener {
		void onScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}
}
