/*
 * Shows a no-connection warning page from the app assets in a WebView, and the title bar's left
 * image closes the screen.
 */
package com.selravan.kidsys.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.selravan.kidsys.R;

public class NetWorkWarningActivity extends AutoLoginActivity implements
		OnClickListener {
	WebView webView;
	TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_warning);
		initViews();
		// loadWarningPage uses the views that initViews finds, so it must run after it.
		loadWarningPage();
	}

	private void loadWarningPage() {
		// The page is read from the bundled assets, so it loads without a network.
		webView.loadUrl("file:///android_asset/network_warning.htm");
		titleText.setText(getString(R.string.app_no_connection));
	}

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_bar_title_tv);
		webView = (WebView) findViewById(R.id.agreement_webview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		}
	}
}
