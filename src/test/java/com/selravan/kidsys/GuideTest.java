/*
 * Checks the first-run guide pager under Robolectric with a WatchServer running. The finish button
 * and the agreement row show only on the last of the four pages. The agreement link opens a local
 * page in a popup, and leaving without ticking the box is refused. finishGuide is a helper other
 * code can share: it swipes to the end, ticks the box and taps finish.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.selravan.kidsys.activity.GuideActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.viewpager.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WatchServer;

/** First-run guide: pages, the agreement page and its check, the finish button. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	private WatchServer server;

	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Swipes to the last page, accepts the agreement and taps the finish button. */
	static void finishGuide(GuideActivity guide) {
		MyViewPager pager = (MyViewPager) guide.findViewById(R.id.viewpager);
		// Jumps straight to the last page without animation, so the finish button is already
		// visible when it is clicked.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		((CheckBox) guide.findViewById(R.id.agreement_cb)).setChecked(true);
		guide.findViewById(R.id.guide_over_btn).performClick();
	}

	@Test
	public void lastPageShowsTheAgreementWhichMustBeAcceptedToLeave() {
		GuideActivity guide = AppFlow.start(GuideActivity.class);
		MyViewPager pager = (MyViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// The finish button is hidden on page 0 and shows only once the pager reaches index 3.
		assertEquals(View.GONE, guide.findViewById(R.id.guide_over_btn).getVisibility());

		pager.setCurrentItem(3, false);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_over_btn).getVisibility());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.agreement_ll).getVisibility());
		// The page dot at index 3 is the enabled one.
		assertTrue(((ViewGroup) guide.findViewById(R.id.guide_point_group)).getChildAt(3).isEnabled());

		// the agreement link opens the agreement page from the assets
		guide.findViewById(R.id.agreement_tv).performClick();
		// The agreement page opens in a PopupWindow, which is found through the application's
		// shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		WebView web = (WebView) popup.getContentView().findViewById(R.id.agreement_webview);
		assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());

		// not accepted: the guide stays
		guide.findViewById(R.id.guide_over_btn).performClick();
		AppFlow.waitForToast(guide, R.string.choose_agreement);
		// Refused: no activity is started and showguide stays at its default of true.
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertTrue(ConfigPrefs.getBoolean(guide, "showguide", true));
	}
}
