/*
 * Shows a fixed list of pages in a pager. Each page builds its view once, and the adapter adds
 * that same view when a position is shown and removes it when the position is dropped.
 */
package com.selravan.kidsys.extra.pedometer;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PedometerAdapter extends PagerAdapter {

	private List<BasePage> pages;
	
	public PedometerAdapter(List<BasePage> pages) {
		this.pages = pages;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		BasePage entity = pages.get(position);
		container.removeView(entity.getView());
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).getTitle();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BasePage entity = pages.get(position);

		View view = entity.getView();
		container.addView(view);

		// The view itself is the key object, so isViewFromObject is a plain identity check.
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
