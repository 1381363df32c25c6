/*
 * Shows a QR code that encodes the app's download URL. onCreate calls initViews before
 * loadDownloadUrl because loading writes into the views that initViews looks up. The URL comes
 * from the intent's "download_url" extra and is cached in prefs. When neither the extra nor the
 * cache has a URL, only an in-progress text is shown.
 */
package com.selravan.kidsys.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class ShareAppActivity extends AutoLoginActivity implements View.OnClickListener {
	private TextView appNameView;
	private TextView descView;
	private ImageView qrCodeView;
	private String downloadUrl;

	/**
	 * The URL is encoded at 300 by 300 and copied row by row into an int array, for example cell
	 * (x=5, y=2) goes to index 2*300+5 = 605. Set cells become opaque black; the others stay 0,
	 * which is fully transparent in ARGB_8888.
	 */
	private Bitmap encodeQrCode(String downloadUrl) throws WriterException {
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix m = writer.encode(downloadUrl, BarcodeFormat.QR_CODE, 300, 300);
		int w = m.getWidth();
		int h = m.getHeight();
		int[] data = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (m.get(x, y)) {
					data[y * w + x] = 0xff000000;
				}
			}
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The stride equals the width because the array holds rows with no padding.
		bmp.setPixels(data, 0, w, 0, 0, w, h);
		return bmp;
	}

	private void loadDownloadUrl() {
		downloadUrl = getIntent().getStringExtra("download_url");
		// An empty or missing extra falls back to the cached URL; a non-empty extra replaces the
		// cache.
		if (TextUtils.isEmpty(downloadUrl)) {
			downloadUrl = ConfigPrefs.getString(getApplicationContext(), "download_url", null);
			if (downloadUrl == null) {
				appNameView.setText(getString(R.string.in_progress));
				return;
			}
		} else {
			ConfigPrefs.putString2(getApplicationContext(), "download_url", downloadUrl);
		}
		appNameView.setText(getResources().getString(R.string.app_name));
		descView.setText(getResources().getString(R.string.scan_for_download));
		// If encoding throws, the stack trace is printed and the image view keeps no bitmap, while
		// the name and description texts are already set.
		try {
			qrCodeView.setImageBitmap(encodeQrCode(downloadUrl));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_bar_title_tv);
		title.setText(getResources().getString(R.string.share_app_act_title));
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		appNameView = (TextView) findViewById(R.id.app_name_tv);
		descView = (TextView) findViewById(R.id.desc_tv);
		qrCodeView = (ImageView) findViewById(R.id.qrcode_iv);
		ViewGroup.LayoutParams params = qrCodeView.getLayoutParams();
		// The QR view is made square, with a side of 0.65 times the screen width, truncated to an
		// int.
		params.width = params.height = (int) (GlobalState.screenWidth * .65f);
		qrCodeView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_app);

		initViews();
		loadDownloadUrl();
	}
}
