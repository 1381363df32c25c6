package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.selravan.kidsys.extra.GeoDistance;
import com.selravan.kidsys.service.FetchAddressIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Distances on the sphere (zone sizes) and the address lookup's answer when none is found. */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {

	@Test
	public void distancesFollowTheSphere() {
		// one degree of latitude, and one of longitude at the equator and at 60 degrees
		assertEquals(111195, GeoDistance.distanceMeters(new LatLng(10, 20), new LatLng(11, 20)), 1);
		// One degree on a sphere of radius 6371 km: 6371000 * pi / 180 = 111195 m, within 1 m.
		assertEquals(111195, GeoDistance.distanceMeters(new LatLng(0, 20), new LatLng(0, 21)), 1);
		// At 60 degrees a degree of longitude shrinks by cos 60 = 0.5: 111195 / 2 = 55597 m.
		assertEquals(55597, GeoDistance.distanceMeters(new LatLng(60, 20), new LatLng(60, 21)), 1);
		// across the date line it is the short way round
		assertEquals(111195, GeoDistance.distanceMeters(new LatLng(0, 179.5), new LatLng(0, -179.5)), 1);
		// The same point gives exactly 0; the tolerance is 0.
		assertEquals(0, GeoDistance.distanceMeters(new LatLng(22.5, 114), new LatLng(22.5, 114)), 0);
	}

	@Test
	public void lookupWithoutAnAddressAnswersNonZero() {
		// -1 stays if no result is sent, so a missing answer fails the check for 1.
		final int[] code = { -1 };
		final Bundle[] data = new Bundle[1];
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FetchAddressIntentService.class);
		// With a null handler, send calls onReceiveResult at once, so both arrays are filled when
		// handleIntent returns.
		intent.putExtra("RECEIVER", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				code[0] = resultCode;
				data[0] = resultData;
			}
		});
		intent.putExtra("PARAM_LAT_KEY", 22.5);
		intent.putExtra("PARAM_LNG_KEY", 114.0);
		// the platform geocoder knows no address here
		Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
		// Code 1 is the answer when no address is found, and it carries no address string.
		assertEquals(1, code[0]);
		assertNull(data[0].getString("RESULT_DATA_KEY"));
	}
}
