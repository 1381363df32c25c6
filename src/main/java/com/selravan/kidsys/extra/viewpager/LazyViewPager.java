package com.selravan.kidsys.extra.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's swipe pager. Its page-change listener type is the one the screens implement.
 */
public class LazyViewPager extends ViewPager {

	/**
	 * An empty subtype, so a screen implements one type and can still be passed wherever
	 * ViewPager's listener is expected.
	 */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public LazyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
