package com.selravan.kidsys.extra.viewpager;

import android.view.View;

/**
 * One page of a pager: it builds its root view once and holds it.
 */
public abstract class PagerItem {

	/**
	 * Subclasses set this in their constructor; getView returns null until then.
	 */
	protected View view;

	public View getView() {
		return view;
	}
}
