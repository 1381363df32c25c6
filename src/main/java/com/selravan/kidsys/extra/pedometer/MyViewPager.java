package com.selravan.kidsys.extra.pedometer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pedometer's page pager (step count, statistics), declared in activity_pedometer.
 */
public class MyViewPager extends ViewPager {

	/**
	 * The two-argument constructor is the one layout inflation calls.
	 */
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
