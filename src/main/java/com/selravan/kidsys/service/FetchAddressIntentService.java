/*
 * Runs on IntentService's worker thread. It asks the Geocoder for at most one address at the given
 * point, joins that address's lines and answers through the receiver whenever one was passed.
 */
package com.selravan.kidsys.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Locale;

/**
 * Turns a position (extras PARAM_LAT_KEY, PARAM_LNG_KEY in degrees) into an address with the
 * platform Geocoder and sends it to the RECEIVER: code 0 with RESULT_DATA_KEY, 1 when none.
 */
public class FetchAddressIntentService extends IntentService {

	public FetchAddressIntentService() {
		super("FetchAddressIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("RECEIVER");
		// Without a receiver there is nobody to answer, so the request is dropped.
		if (receiver == null)
			return;
		double lat = intent.getDoubleExtra("PARAM_LAT_KEY", 0);
		double lng = intent.getDoubleExtra("PARAM_LNG_KEY", 0);
		String text = null;
		try {
			List<Address> list = new Geocoder(this, Locale.getDefault()).getFromLocation(lat, lng, 1);
			if (list != null && !list.isEmpty()) {
				Address address = list.get(0);
				StringBuilder sb = new StringBuilder();
				// Lines are joined by single spaces. An address with no lines (max index -1) gives
				// "" and still returns code 0.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (sb.length() > 0)
						sb.append(' ');
					sb.append(address.getAddressLine(i));
				}
				text = sb.toString();
			}
		} catch (Exception e) {
			// Geocoder or I/O errors leave text null, so the receiver gets code 1.
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putString("RESULT_DATA_KEY", text);
		receiver.send(text == null ? 1 : 0, bundle);
	}
}
