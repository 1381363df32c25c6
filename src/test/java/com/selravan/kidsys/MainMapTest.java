/*
 * Tests the main map screen under Robolectric against a WatchServer with one user and two named
 * watches, Tom and Ann, each with one fix. startMain waits until both watches' info is cached and
 * both markers are on the map. mapItems counts markers on the Google or the Baidu map as
 * MapFragment.mapType says, and findList returns the first ListView in the window. The tests cover
 * the session the screen fills in, picking a watch, the map-type dialog, the saved map centre,
 * late address results, notification extras, stored removal notices, the zone button, a lost
 * network and a user with no watch.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.google.android.gms.maps.GoogleMap;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.activity.SafetyActivity;
import com.selravan.kidsys.activity.SecurityActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.fragment.MapFragment;
import com.selravan.kidsys.service.FetchAddressIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.WatchServer;

/** The main screen: the watches on the map, the watch picker, the map type and the extras. */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {
	/**
	 * LocateAndTrackTest uses this user too, along with the map helpers below.
	 */
	static final String USER = "13800000001";
	private WatchServer server;
	private String tom, ann;

	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
		server.addUser(USER, "secret");
		tom = server.bindWatch(USER, "123456789012345");
		ann = server.bindWatch(USER, "123456789012346");
		// Names are set on each user's binding profile, which is keyed by userterminalid.
		name(server, tom, "Tom");
		name(server, ann, "Ann");
		// The two latitudes differ by 0.06, so the markers can still be told apart after rounding
		// to one decimal.
		server.addPosition(tom, 22.54, 114.05, "20261214083000", 80);
		server.addPosition(ann, 22.60, 114.10, "20261214090000", 50);
		GlobalState.userKey = server.userKey(USER);
		GlobalState.userId = server.userId(USER);
	}

	@After
	public void tearDown() {
		// mapType is static and some tests set it to 1, so it is put back for the next test.
		MapFragment.mapType = 0;
		server.stop();
	}

	static void name(WatchServer server, String terminalid, String name) {
		server.terminal(terminalid).profiles.get(server.userTerminalId(USER, terminalid))
				.addProperty("name", name);
	}

	static MyMainActivity startMain(Intent intent) {
		// A null intent starts the screen plainly; a given intent carries extras such as
		// notification data.
		final MyMainActivity main = intent == null ? AppFlow.start(MyMainActivity.class)
				: AppFlow.start(MyMainActivity.class, intent);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalState.userTerminalInfoCache.size() == 2 && mapItems(main) == 2;
			}
		});
		return main;
	}

	static GoogleMap googleMap(MyMainActivity main) {
		// The map view is the first child of the map container, and its class depends on mapType,
		// so only the matching accessor may be called.
		return ((com.google.android.gms.maps.MapView) main.getMapContainer().getChildAt(0)).getMap();
	}

	static BaiduMap baiduMap(MyMainActivity main) {
		return ((com.baidu.mapapi.map.MapView) main.getMapContainer().getChildAt(0)).getMap();
	}

	/** Markers on whichever map the screen shows. */
	static int mapItems(MyMainActivity main) {
		// mapType 1 is Baidu, whose markers are counted among all its overlays; otherwise the size
		// of Google's marker list is used.
		if (MapFragment.mapType == 1) {
			int n = 0;
			for (Overlay o : baiduMap(main).getOverlays())
				if (o instanceof Marker)
					n++;
			return n;
		}
		return googleMap(main).getMarkers().size();
	}

	static int field(Object o, String name) throws Exception {
		// Reads a private int field by reflection; the map-type test uses it to read the
		// GoogleMap's mapType.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	@Test
	public void googleMapShowsEveryWatchAndFillsTheSession() {
		MyMainActivity main = startMain(null);
		assertEquals(2, GlobalState.terminalList.size());
		// The first bound watch, tom, becomes current.
		assertEquals(tom, GlobalState.currentTerminal.terminalid);
		assertEquals("Ann", GlobalState.userTerminalInfoCache.get(ann).name);
		assertEquals("Tom", ((TextView) main.findViewById(R.id.title_bar_terminal_name_tv)).getText().toString());
		List<Double> lats = new ArrayList<Double>();
		for (com.google.android.gms.maps.model.Marker marker : googleMap(main).getMarkers())
			lats.add(Math.round(marker.getPosition().latitude * 10) / 10.0);
		assertTrue(lats.contains(22.5) && lats.contains(22.6));
		// the dialogs' width, measured at the app's start
		assertTrue(GlobalState.contentWidth > 0);
	}

	@Test
	public void baiduMapShowsEveryWatch() {
		MapFragment.mapType = 1;
		MyMainActivity main = startMain(null);
		assertTrue(main.getMapContainer().getChildAt(0) instanceof com.baidu.mapapi.map.MapView);
		assertEquals(2, mapItems(main));
	}

	@Test
	public void pickingAWatchCentresTheMapOnIt() throws Exception {
		final MyMainActivity main = startMain(null);
		main.findViewById(R.id.title_bar_terminal_name_tv).performClick();
		// opening the picker reloads the watches; let that settle first
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int n = 0;
				for (com.google.gson.JsonObject r : server.requests())
					if (r.get("cmd").getAsString().equals("location"))
						n++;
				// The count runs over every request logged so far, so an extra location request
				// would keep this false.
				return n == 2;
			}
		});
		AppFlow.settle();
		ListView list = findList(main.getWindow().getDecorView());
		// row 0 is the pull-to-refresh header
		list.performItemClick(null, 2, 2);
		// With the header at position 0, position 1 is tom and position 2 is ann.
		assertEquals(ann, GlobalState.currentTerminal.terminalid);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the camera to settle within 0.01 of ann's latitude.
				return Math.abs(googleMap(main).getCameraPosition().target.latitude - 22.60) < 0.01;
			}
		});
		assertEquals("Ann", ((TextView) main.findViewById(R.id.title_bar_terminal_name_tv)).getText().toString());
	}

	@Test
	public void pickingAWatchWithNoFixClearsThePreviousOne() {
		MyMainActivity main = startMain(null);
		// ann's fixes are cleared after the start, so picking ann must leave zero markers, tom's
		// included.
		server.terminal(ann).positions.clear();
		findList(main.getWindow().getDecorView()).performItemClick(null, 2, 2);
		AppFlow.waitUntil(() -> mapItems(main) == 0);
	}

	static ListView findList(View v) {
		// Goes depth-first and returns the first ListView found, so the picker list must come
		// before any other ListView in the window.
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	@Test
	public void chosenMapTypeIsSavedAndApplied() throws Exception {
		MyMainActivity main = startMain(null);
		main.findViewById(R.id.map_uisettings_btn).performClick();
		RadioGroup group = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radiogroup);
		// The dialog opens with the 2D option checked.
		assertEquals(R.id.uisettings_2d_btn, group.getCheckedRadioButtonId());
		// Checking the satellite button applies the choice without any confirm tap.
		group.check(R.id.uisettings_satellite_btn);
		// The choice is stored as "SATELLITE" for this user, and the GoogleMap's private mapType
		// becomes 2.
		assertEquals("SATELLITE", CacheDao.queryAccountData(main, GlobalState.userId));
		assertEquals(2, field(googleMap(main), "mapType"));
	}

	@Test
	public void leavingTheMapKeepsItsCentreForTheZoneEditor() {
		// Built with a controller so the test can drive pause, stop and destroy itself.
		org.robolectric.android.controller.ActivityController<MyMainActivity> c = org.robolectric.Robolectric
				.buildActivity(MyMainActivity.class).setup();
		final MyMainActivity main = c.get();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mapItems(main) == 2;
			}
		});
		c.pause();
		// On pause, the map centre is saved as a string under "lat2" plus the user id, and it
		// equals the camera latitude.
		double lat = Double.parseDouble(ConfigPrefs.getString(main, "lat2" + GlobalState.userId, null));
		assertEquals(googleMap(main).getCameraPosition().target.latitude, lat, 1e-9);
	}

	/** An address that comes back after the main screen closed is dropped, without a crash. */
	@Test
	public void addressArrivingAfterTheMainScreenClosedIsIgnored() {
		org.robolectric.android.controller.ActivityController<MyMainActivity> c = org.robolectric.Robolectric
				.buildActivity(MyMainActivity.class).setup();
		final MyMainActivity main = c.get();
		AppFlow.waitUntil(() -> mapItems(main) == 2);
		List<ResultReceiver> lookups = new ArrayList<ResultReceiver>();
		// Drains the started services and keeps the receiver of each address lookup.
		for (Intent i; (i = shadowOf(main).getNextStartedService()) != null;)
			if (FetchAddressIntentService.class.getName().equals(i.getComponent().getClassName()))
				lookups.add((ResultReceiver) i.getParcelableExtra("RECEIVER"));
		assertTrue(!lookups.isEmpty());
		// The screen is destroyed first and the address is delivered afterwards; passing means
		// idling the looper raises nothing.
		c.pause().stop().destroy();
		Bundle address = new Bundle();
		address.putString("RESULT_DATA_KEY", "9 Xinzhou Road, Futian");
		for (ResultReceiver r : lookups)
			r.send(0, address);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alertNotificationOpensTheMessagesOfItsWatch() {
		Intent intent = new Intent();
		// These extras make the screen open SecurityActivity for ann and make ann the current
		// watch.
		intent.putExtra("what", 2014);
		intent.putExtra("terminalid", ann);
		MyMainActivity main = startMain(intent);
		Intent next = AppFlow.next(main);
		assertEquals(SecurityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ann, next.getStringExtra("terminalid"));
		assertEquals(ann, GlobalState.currentTerminal.terminalid);
	}

	@Test
	public void removalsStoredWhileNoScreenListenedAreShownOnceAtStart() {
		// A removal notice is stored through the content provider before the screen starts;
		// startMain then shows it as a toast and the provider no longer returns it.
		android.content.ContentValues kick = new android.content.ContentValues();
		kick.put("imei", "123456789012347");
		kick.put("userid", GlobalState.userId);
		kick.put("terminalid", "9");
		kick.put("time", "2026-12-14 08:00:00");
		android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
		resolver.insert(com.selravan.kidsys.extra.push.MyContentProvider.KICK_USER_URI, kick);
		MyMainActivity main = startMain(null);
		android.widget.Toast toast = shadowOf(main.getApplication()).getShownToasts().get(0);
		assertTrue(AppFlow.containsText(toast.getView(), "You were removed from the watch 123456789012347"));
		assertTrue(com.selravan.kidsys.extra.push.PushDataQuery.getKickUsers(resolver, GlobalState.userId).isEmpty());
	}

	@Test
	public void zoneButtonOpensTheZonesOfTheSelectedWatch() {
		MyMainActivity main = startMain(null);
		main.findViewById(R.id.main_safety_btn).performClick();
		Intent next = AppFlow.next(main);
		assertEquals(SafetyActivity.class.getName(), next.getComponent().getClassName());
		// The zone screen receives the current watch, tom.
		assertEquals(tom, next.getStringExtra("terminalid"));
	}

	@Test
	public void withoutNetworkTheBarLeadsToTheHelpPage() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Leaves no active network before the screen starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		MyMainActivity main = AppFlow.start(MyMainActivity.class);
		AppFlow.waitForToast(main, R.string.app_no_connection);
		android.view.ViewGroup overlay = (android.view.ViewGroup) main.findViewById(R.id.main_overlay);
		View bar = null;
		// Picks the NetErrorView among the overlay's children; if there were several, the last one
		// would win.
		for (int i = 0; i < overlay.getChildCount(); i++)
			if (overlay.getChildAt(i) instanceof com.selravan.kidsys.extra.view.NetErrorView)
				bar = overlay.getChildAt(i);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.performClick();
		assertEquals(com.selravan.kidsys.activity.NetWorkWarningActivity.class.getName(),
				AppFlow.next(main).getComponent().getClassName());
	}

	@Test
	public void noWatchYetOpensAddWatchAndReloadsAfterIt() {
		// A second reset clears what setUp prepared before the session is switched to a user with
		// no watch.
		AppFlow.reset();
		server.addUser("13800000002", "secret");
		GlobalState.userKey = server.userKey("13800000002");
		GlobalState.userId = server.userId("13800000002");
		MyMainActivity main = AppFlow.start(MyMainActivity.class);
		Intent next = AppFlow.waitForNext(main);
		// no saved `products`: either kind of watch, as from login
		assertEquals(com.selravan.kidsys.activity.AddDeviceActivity.class.getName(), next.getComponent().getClassName());
		server.bindWatch("13800000002", "123456789012347");
		// Result code 200 from AddDeviceActivity makes the screen reload its list, which now holds
		// the newly bound watch.
		shadowOf(main).receiveResult(next, 200, null);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalState.terminalList != null && GlobalState.terminalList.size() == 1;
			}
		});
	}
}
