/*
 * PagerAdapter that adds each page's ready-built view to the container when the page is shown and
 * removes it when destroyed, using the view itself as the page's key.
 */
package com.selravan.kidsys.extra.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over pages that hold their own views.
 */
public class MyAdapter extends PagerAdapter {

	private List<PagerItem> pages;

	public MyAdapter(List<PagerItem> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An identity check suffices because instantiateItem returns the view as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pages.get(position).getView();
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
