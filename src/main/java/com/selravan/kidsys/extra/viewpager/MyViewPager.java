package com.selravan.kidsys.extra.viewpager;

import android.content.Context;
import android.util.AttributeSet;

/** Swipe pager of the guide, the family help and the watch setting centre. */
public class MyViewPager extends LazyViewPager {

	/**
	 * Only the XML constructor exists, so it is inflated, not built in code.
	 */
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
