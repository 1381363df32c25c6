/*
 * Covers two screens. ShareAppActivity draws a QR code for a download url, taken from the intent
 * or from the one saved earlier in ConfigPrefs. NetWorkWarningActivity shows a help page bundled
 * in the app's assets.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.activity.NetWorkWarningActivity;
import com.selravan.kidsys.activity.ShareAppActivity;
import com.selravan.kidsys.extra.ConfigPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing the app by QR code; the offline help page. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndHelpTest {

	@Before
	public void setUp() {
		AppFlow.reset();
	}

	@Test
	public void shareShowsTheQrCodeOfTheUrlAndKeepsTheUrl() {
		ShareAppActivity share = AppFlow.start(ShareAppActivity.class,
				new Intent().putExtra("download_url", "http://127.0.0.1/kidsys.apk"));
		assertNotNull(((ImageView) share.findViewById(R.id.qrcode_iv)).getDrawable());
		assertEquals(share.getString(R.string.scan_for_download), ((TextView) share.findViewById(R.id.desc_tv)).getText().toString());
		// The url from the intent is saved under "download_url", which lets the second visit below
		// work without the extra.
		assertEquals("http://127.0.0.1/kidsys.apk", ConfigPrefs.getString(share, "download_url", null));
		// the code is 0.65 of the screen wide
		assertEquals((int) (share.getResources().getDisplayMetrics().widthPixels * .65f),
				share.findViewById(R.id.qrcode_iv).getLayoutParams().width);

		// later visits without the extra use the saved url
		ShareAppActivity again = AppFlow.start(ShareAppActivity.class);
		assertNotNull(((ImageView) again.findViewById(R.id.qrcode_iv)).getDrawable());
	}

	@Test
	public void shareWithoutAnyUrlSaysComingSoon() {
		// No url in the intent and none saved in this test: the name label says the app is in
		// progress, and no QR code is drawn.
		ShareAppActivity share = AppFlow.start(ShareAppActivity.class);
		assertEquals(share.getString(R.string.in_progress), ((TextView) share.findViewById(R.id.app_name_tv)).getText().toString());
		assertNull(((ImageView) share.findViewById(R.id.qrcode_iv)).getDrawable());
	}

	@Test
	public void offlineHelpLoadsTheBundledPage() {
		NetWorkWarningActivity help = AppFlow.start(NetWorkWarningActivity.class);
		WebView web = (WebView) help.findViewById(R.id.agreement_webview);
		// The page is loaded from the app's assets, so no network is needed.
		assertEquals("file:///android_asset/network_warning.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals(help.getString(R.string.app_no_connection),
				((TextView) help.findViewById(R.id.title_bar_title_tv)).getText().toString());
	}
}
