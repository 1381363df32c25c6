/*
 * Shows a swipeable help guide built from two images, with a row of dots under it marking the
 * current page. onCreate makes one ImageView page and one dot per image. It feeds the pages to the
 * pager through an adapter that reuses those same views. currentPage is kept in step with the
 * single enabled dot.
 */
package com.selravan.kidsys.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.viewpager.LazyViewPager;
import com.selravan.kidsys.extra.viewpager.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class FamilySettingHelpActivity extends AutoLoginActivity {
	private int currentPage;
	private int[] guideImageResIds = new int[] { R.drawable.family_setting_help1,
			R.drawable.family_setting_help2 };
	private List<ImageView> pageViews = new ArrayList<ImageView>();
	private LinearLayout pointGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_setting_help);
		MyViewPager pager = (MyViewPager) findViewById(R.id.viewpager);
		pointGroup = (LinearLayout) findViewById(R.id.point_group);
		// The dot size of 12 by 16 dp and the 8 dp gap are converted to pixels for this screen's
		// density.
		int pointW = DensityUtil.dip2px(this, 12);
		int pointH = DensityUtil.dip2px(this, 16);
		int pointLeftMargin = DensityUtil.dip2px(this, 8);
		for (int i = 0; i < guideImageResIds.length; i++) {
			ImageView pageImage = new ImageView(this);
			pageImage.setBackgroundResource(guideImageResIds[i]);
			pageViews.add(pageImage);
			View pointView = new View(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					pointW, pointH);
			params.leftMargin = pointLeftMargin;
			pointView.setLayoutParams(params);
			pointView.setBackgroundResource(R.drawable.selector_help_point_bg);
			// Every dot starts disabled; the enabled state is what marks the page being shown,
			// through the selector background.
			pointView.setEnabled(false);
			pointGroup.addView(pointView);
		}
		pager.setAdapter(new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages are the stored views themselves, so the same instance is removed and later
				// re-added, which is why isViewFromObject can compare by identity.
				container.removeView(pageViews.get(position));
			}

			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		pager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The old dot is turned off before the new one is turned on, so exactly one stays
				// enabled; swiping from page 0 to 1 disables dot 0 and enables dot 1.
				pointGroup.getChildAt(currentPage).setEnabled(false);
				pointGroup.getChildAt(position).setEnabled(true);
				currentPage = position;
			}
		});
		// Matches the initial currentPage of 0, since the pager opens on the first page without
		// calling onPageSelected.
		pointGroup.getChildAt(0).setEnabled(true);
		findViewById(R.id.title_bar_left_iv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		TextView title = (TextView) findViewById(R.id.title_bar_name);
		title.setText("设置说明");
	}
}
