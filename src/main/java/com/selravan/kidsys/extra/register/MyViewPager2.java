/*
 * Exposes LazyViewPager's setCurrentItem under the name setCurrentPage, moving to a page with or
 * without animation.
 */
package com.selravan.kidsys.extra.register;

import android.content.Context;
import android.util.AttributeSet;

import com.selravan.kidsys.extra.viewpager.LazyViewPager;

/** Swipe pager of the password recovery steps. */
public class MyViewPager2 extends LazyViewPager {

	public MyViewPager2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentPage(int page, boolean smooth) {
		setCurrentItem(page, smooth);
	}
}
