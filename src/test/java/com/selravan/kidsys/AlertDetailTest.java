/*
 * Opens the alert detail screen with an intent shaped like a pushed alert and checks what it
 * shows: the alert point and its looked-up address on the Google map, the zone circle for arrive
 * and leave alerts on either map, and a toast when the alert's zone no longer exists. Each test
 * starts a WatchServer with one user, one bound watch and one zone linked to that watch. The
 * user's key and id go into GlobalState in place of a login. The StreetGeocoder shadow makes every
 * reverse lookup return the same single street line, so the address check does not depend on the
 * device.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.selravan.kidsys.activity.PushMsgDetailActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.fragment.MapFragment;
import com.selravan.kidsys.service.FetchAddressIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.Store;
import standin.WatchServer;

/** The detail of an alert (SOS, zone arrive/leave) on both maps, with its address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlertDetailTest.StreetGeocoder.class)
public class AlertDetailTest {
	/** The device's geocoder: one street for every point. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "9 Xinzhou Road, Futian");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Rebuilt in setUp for each test.
	 */
	private WatchServer server;
	private String tom;
	private String fenceId;

	@Before
	public void setUp() {
		// Cleared first so statics from an earlier test in the same JVM do not leak into this
		// session.
		AppFlow.reset();
		server = TestServer.start();
		server.addUser(MainMapTest.USER, "secret");
		tom = server.bindWatch(MainMapTest.USER, "123456789012345");
		// Set directly instead of logging in through the screens.
		GlobalState.userKey = server.userKey(MainMapTest.USER);
		GlobalState.userId = server.userId(MainMapTest.USER);
		Store.Fence f = new Store.Fence();
		fenceId = server.store().newId();
		f.data.addProperty("fencingid", fenceId);
		f.data.addProperty("fencingname", "Park");
		// Three comma-separated numbers; arrivalDrawsItsZoneOnGoogle expects the last one back as
		// the circle's radius of 300.
		f.data.addProperty("fencingdesc", "22540000,114050000,300");
		f.data.addProperty("fencingtype", 1);
		// Links the zone to the watch; the relation's own key is just a fresh id.
		f.relations.put(server.store().newId(), tom);
		server.store().fences.put(fenceId, f);
	}

	@After
	public void tearDown() {
		// mapType is static, so the Baidu test's value of 1 would otherwise carry into the next
		// test.
		MapFragment.mapType = 0;
		server.stop();
	}

	/**
	 * Builds the intent the detail screen receives. type selects the alert kind: 7 in the SOS
	 * test, 61 for arrival and 62 for leaving. fencingid is null when no zone is involved.
	 */
	private Intent alert(int type, String fencingid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushMsgDetailActivity.class);
		intent.putExtra("terminalid", tom);
		intent.putExtra("type", type);
		intent.putExtra("time", "2026-12-14 08:30:00");
		// Coordinates travel as integers; the SOS test expects 22541000 to show as latitude
		// 22.541, a scale of one million.
		intent.putExtra("origilat", 22541000);
		intent.putExtra("origilng", 114051000);
		intent.putExtra("fencingid", fencingid);
		intent.putExtra("desc", "alert");
		return intent;
	}

	@Test
	public void sosShowsThePointAndItsAddressOnGoogle() {
		final PushMsgDetailActivity detail = AppFlow.start(PushMsgDetailActivity.class, alert(7, null));
		com.google.android.gms.maps.MapView map = (com.google.android.gms.maps.MapView) detail
				.findViewById(R.id.pushmsg_detail_mapview);
		assertEquals(22.541, map.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
		// the address comes from the lookup service
		Intent lookup = shadowOf(detail).getNextStartedService();
		// The activity may start other services first, so started services are skipped until one
		// names FetchAddressIntentService.
		while (!FetchAddressIntentService.class.getName().equals(lookup.getComponent().getClassName()))
			lookup = shadowOf(detail).getNextStartedService();
		assertEquals(22.541, lookup.getDoubleExtra("PARAM_LAT_KEY", 0), 1e-6);
		// The service is run by hand on the test thread; its reply reaches the activity through
		// the main looper, which waitUntil advances until the text view shows the street line.
		Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().handleIntent();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "9 Xinzhou Road, Futian".equals(
						((TextView) detail.findViewById(R.id.pushmsg_detail_address_tv)).getText().toString());
			}
		});
	}

	@Test
	public void arrivalDrawsItsZoneOnGoogle() {
		PushMsgDetailActivity detail = AppFlow.start(PushMsgDetailActivity.class, alert(61, fenceId));
		final com.google.android.gms.maps.MapView map = (com.google.android.gms.maps.MapView) detail
				.findViewById(R.id.pushmsg_detail_mapview);
		// The zone comes from the server after the screen starts, so this polls until exactly one
		// shape is on the map.
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMap().getShapes().size() == 1;
			}
		});
		com.google.android.gms.maps.model.CircleOptions c = (com.google.android.gms.maps.model.CircleOptions) map
				.getMap().getShapes().get(0);
		assertEquals(300, c.getRadius(), 0);
	}

	@Test
	public void leavingDrawsItsZoneOnBaidu() {
		// Switches the screen to the Baidu map view; tearDown resets it.
		MapFragment.mapType = 1;
		PushMsgDetailActivity detail = AppFlow.start(PushMsgDetailActivity.class, alert(62, fenceId));
		final com.baidu.mapapi.map.MapView map = (com.baidu.mapapi.map.MapView) detail
				.findViewById(R.id.pushmsg_detail_mapview);
		// Passes once any overlay's options are a circle, whatever other overlays lie beside it.
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (com.baidu.mapapi.map.Overlay o : map.getMap().getOverlays())
					if (o.getOptions() instanceof com.baidu.mapapi.map.CircleOptions)
						return true;
				return false;
			}
		});
		// A leave alert, type 62, titles the screen with the leave notice.
		assertEquals(detail.getString(R.string.leave_notice),
				((TextView) detail.findViewById(R.id.title_bar_title_tv)).getText().toString());
	}

	@Test
	public void alertOfADeletedZoneSaysSo() {
		PushMsgDetailActivity detail = AppFlow.start(PushMsgDetailActivity.class, alert(61, "no-such-zone"));
		AppFlow.waitForToast(detail, R.string.fencing_deleted);
		// The screen asked the server for the zone list before it reported the zone as deleted.
		assertTrue(server.lastRequest("getfencinglist") != null);
	}
}
