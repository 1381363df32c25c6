/*
 * ScrollView that hands each scroll change, after the base handling, to one optional listener
 * together with itself and both the new and old offsets.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to a listener (the height rulers read the
 * chosen value off the scroll position).
 */
public class MyScrollView extends ScrollView {

	private ScrollViewChangedListener scrollChangedListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A later call replaces the listener; passing null turns the reports off.
	 */
	public void setScrollChangedListener(ScrollViewChangedListener listener) {
		this.scrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Without a listener, scrolling is unchanged from the base class.
		if (scrollChangedListener != null) {
			scrollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public interface ScrollViewChangedListener {
		void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);
	}
}
