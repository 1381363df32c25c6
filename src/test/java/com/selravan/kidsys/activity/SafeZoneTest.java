/*
 * Robolectric tests for safe zones: the zone list opened from the main screen, the editor on the
 * Google or Baidu map, the commit screen, long-press deletion, the list's order and count,
 * rectangle normalising, and the place search. setUp registers one user and one watch with a
 * position fix at 22.54, 114.05; the editor is expected to centre new circles on that fix.
 * MapFragment.mapType is a static switch between the two map SDKs, set by some tests and reset in
 * tearDown. Results travel between the list, editor and commit screens by hand through the
 * shadows' receiveResult, in the order each screen finishes.
 */
package com.selravan.kidsys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.AppFlow;
import com.selravan.kidsys.R;
import com.selravan.kidsys.TestServer;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.net.FencingListResult;
import com.selravan.kidsys.fragment.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.Store;
import standin.WatchServer;

/** Safe zones: the list, the editor on both maps, saving, deleting, and the place search. */
@RunWith(RobolectricTestRunner.class)
public class SafeZoneTest {
	static final String USER = "13800000001";
	private WatchServer server;
	private String tom;

	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
		server.addUser(USER, "secret");
		// The watch id tom keys every fence relation and position on the server.
		tom = server.bindWatch(USER, "123456789012345");
		server.addPosition(tom, 22.54, 114.05, "20261214083000", 80);
		GlobalState.userKey = server.userKey(USER);
		GlobalState.userId = server.userId(USER);
	}

	@After
	public void tearDown() {
		// mapType is static, so a test that picks Baidu would otherwise leave it set for the next
		// test.
		MapFragment.mapType = 0;
		server.stop();
	}

	/** The zone list of the selected watch, opened from the main screen. */
	private SafetyActivity openZones() {
		// Waits for the main screen to cache the one watch's profile before pressing the safety
		// button, then for at least two rows, the school and home placeholders.
		final MyMainActivity main = AppFlow.start(MyMainActivity.class);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalState.userTerminalInfoCache.size() == 1;
			}
		});
		main.findViewById(R.id.main_safety_btn).performClick();
		final SafetyActivity zones = (SafetyActivity) AppFlow.follow(AppFlow.next(main));
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zones.fencings != null && zones.fencings.size() >= 2;
			}
		});
		return zones;
	}

	private static void clickRow(Activity a, int id, int position) {
		ListView list = (ListView) a.findViewById(id);
		// Clicks by position with a null view; position counts rows as the adapter numbers them.
		list.performItemClick(null, position, position);
	}

	/** Opens the home placeholder, waits for the circle round the watch, saves it. */
	private void addHomeZone(SafetyActivity zones, boolean baidu) {
		// rows: header, school placeholder, home placeholder
		assertTrue(zones.fencings.get(0).semiFinished && zones.fencings.get(1).semiFinished);
		// Row 2 is the home placeholder, as the comment above counts the header as the first row.
		clickRow(zones, R.id.safety_listview, 2);
		Intent editIntent = AppFlow.next(zones);
		assertEquals(SafetyEditActivity.class.getName(), editIntent.getComponent().getClassName());
		final Activity edit = AppFlow.follow(editIntent);
		// add mode centres the zone on the watch's fix
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Add mode first requests the watch location, then draws a circle within 0.01
				// degrees of the fix latitude.
				return server.lastRequest("location") != null && hasCircle(edit, baidu);
			}
		});
		// Each screen sets a result code and finishes: the commit screen's code is handed to the
		// editor, and the editor's code is handed to the list, in that order.
		edit.findViewById(R.id.safezoom_setting_image).performClick();
		Intent commitIntent = AppFlow.next(edit);
		final SafeCommitActivity commit = (SafeCommitActivity) AppFlow.follow(commitIntent);
		commit.findViewById(R.id.safezoom_complete).performClick();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return commit.isFinishing();
			}
		});
		assertEquals(10088, shadowOf(commit).getResultCode());
		shadowOf(edit).receiveResult(commitIntent, 10088, null);
		assertEquals(10087, shadowOf(edit).getResultCode());
		shadowOf(zones).receiveResult(editIntent, 10087, null);
	}

	/**
	 * Searches the overlays of the Baidu map or the shapes of the Google map for a circle centred
	 * near 22.54 latitude; longitude is not checked.
	 */
	private boolean hasCircle(Activity edit, boolean baidu) {
		if (baidu) {
			com.baidu.mapapi.map.MapView v = (com.baidu.mapapi.map.MapView) edit.findViewById(R.id.safety_editbmapView);
			for (com.baidu.mapapi.map.Overlay o : v.getMap().getOverlays())
				if (o.getOptions() instanceof com.baidu.mapapi.map.CircleOptions
						&& Math.abs(((com.baidu.mapapi.map.CircleOptions) o.getOptions()).getCenter().latitude - 22.54) < 0.01)
					return true;
			return false;
		}
		com.google.android.gms.maps.MapView v = (com.google.android.gms.maps.MapView) edit.findViewById(R.id.mapview);
		for (Object o : v.getMap().getShapes())
			if (o instanceof com.google.android.gms.maps.model.CircleOptions
					&& Math.abs(((com.google.android.gms.maps.model.CircleOptions) o).getCenter().latitude - 22.54) < 0.01)
				return true;
		return false;
	}

	private void assertHomeSaved(final SafetyActivity zones) {
		// Takes the first stored fence; each caller has saved exactly one.
		Store.Fence fence = server.store().fences.values().iterator().next();
		assertEquals(zones.getString(R.string.default_fencing_name1), fence.data.get("fencingname").getAsString());
		// fencingdesc starts with latitude in millionths of a degree, e.g. "22540000" / 1e6 =
		// 22.54.
		String[] desc = fence.data.get("fencingdesc").getAsString().split(",");
		assertEquals(22.54, Integer.parseInt(desc[0]) / 1e6, 0.01);
		// The home row stops being a placeholder only after the list reloads from the server.
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !zones.fencings.get(1).semiFinished;
			}
		});
	}

	@Test
	public void homeZoneIsDrawnOnTheWatchAndSavedOnGoogle() {
		// a fix whose Google position lies on Shenzhen Civic Center: the zone gets its address
		server.addPosition(tom, 22.546724, 114.053891, "20261214090000", 80);
		SafetyActivity zones = openZones();
		addHomeZone(zones, false);
		assertHomeSaved(zones);
		assertEquals("Fuzhong 3rd Road, Futian District, Shenzhen", zones.fencings.get(1).address);
	}

	@Test
	public void homeZoneIsDrawnOnTheWatchAndSavedOnBaidu() {
		// mapType 1 selects the Baidu editor; the address then comes from the Baidu lookup.
		MapFragment.mapType = 1;
		SafetyActivity zones = openZones();
		addHomeZone(zones, true);
		assertHomeSaved(zones);
		assertEquals("9 Xinzhou Road, Futian District, Shenzhen", zones.fencings.get(1).address);
	}

	@Test
	public void longPressDeletesAZone() {
		SafetyActivity zones = openZones();
		addHomeZone(zones, false);
		assertHomeSaved(zones);
		final SafetyActivity z = zones;
		ListView list = (ListView) zones.findViewById(R.id.safety_listview);
		// Long-presses the saved home row, then confirms with a raw down and up touch; done when
		// the store is empty and the row is a placeholder again.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		android.view.View sure = ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn);
		long now = SystemClock.uptimeMillis();
		sure.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		sure.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.store().fences.isEmpty() && z.fencings.get(1).semiFinished;
			}
		});
	}

	/**
	 * Writes a fence straight into the store, linked to tom through a new relation id, so the list
	 * loads it as if saved earlier.
	 */
	private void saveZone(String name, String desc, int type) {
		Store.Fence f = new Store.Fence();
		String id = server.store().newId();
		f.data.addProperty("fencingid", id);
		f.data.addProperty("fencingname", name);
		f.data.addProperty("fencingdesc", desc);
		f.data.addProperty("fencingtype", type);
		f.data.addProperty("notice", 3);
		f.data.addProperty("maptype", 1);
		f.relations.put(server.store().newId(), tom);
		server.store().fences.put(id, f);
	}

	@Test
	public void listKeepsSchoolAndHomeFirstAndCountsTheRest() {
		// a saved "School" circle and three others: placeholder only for home
		for (String name : new String[] { "Park", "School", "Pool", "Library" })
			saveZone(name, "22540000,114050000,250", 1);
		final SafetyActivity zones = openZones();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zones.fencings.size() == 5;
			}
		});
		FencingListResult school = zones.fencings.get(0);
		assertEquals("School", school.fencingname);
		assertFalse(school.semiFinished);
		assertEquals(250, school.radius);
		assertTrue(zones.fencings.get(1).semiFinished);
		// ten at most, the home placeholder included
		assertEquals(" 5 ", ((android.widget.TextView) zones.findViewById(R.id.fencing_count_tv)).getText().toString());
	}

	/** A rectangle listed from its south-west corner is still centred on its middle. */
	@Test
	public void rectangleZoneStartsAtItsNorthEastCorner() {
		// south-west, north-west, north-east (the largest lat + lng), south-east
		saveZone("Park", "22540000,114050000;22550000,114050000;22550000,114060000;22540000,114060000", 2);
		final SafetyActivity zones = openZones();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return zones.fencings.size() == 3;
			}
		});
		// Rows 0 and 1 are the school and home placeholders, so the park is at index 2 of 3.
		FencingListResult park = zones.fencings.get(2);
		assertEquals("22550000,114060000;22540000,114060000;22540000,114050000;22550000,114050000", park.fencingdesc);
		assertEquals(22.545, park.centerLat, 1e-9);
		assertEquals(114.055, park.centerLng, 1e-9);
	}

	@Test
	public void placeSearchMovesTheBaiduEditorThere() {
		MapFragment.mapType = 1;
		// Opens the editor directly in add mode for a default zone with an empty id and
		// description.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SafetyEditActivity.class);
		intent.putExtra("terminalid", tom);
		intent.putExtra("intenttype", 1);
		intent.putExtra("fencingid", "");
		intent.putExtra("fencingdesc", "");
		intent.putExtra("fencingtype", 1);
		intent.putExtra("fencingname", "Home");
		intent.putExtra("notice", 3);
		intent.putExtra("isDefaultFencing", true);
		final SafetyEditActivity edit = (SafetyEditActivity) AppFlow.start(SafetyEditActivity.class, intent);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return hasCircle(edit, true);
			}
		});
		// The search button passes the zone name as the keyword.
		edit.findViewById(R.id.title_bar_right_iv).performClick();
		Intent search = AppFlow.next(edit);
		assertEquals("Home", search.getStringExtra("keyword"));
		final SearchActivity searchScreen = (SearchActivity) AppFlow.follow(search);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !searchScreen.results.isEmpty();
			}
		});
		assertEquals("Lianhua Garden", searchScreen.results.get(0).name);
		double lat = searchScreen.results.get(0).latitude, lng = searchScreen.results.get(0).longitude;
		clickRow(searchScreen, R.id.resultListView, 0);
		// The chosen place returns with result code 0, and after it is handed back the circle must
		// sit on that place to within 1e-6 degrees.
		assertEquals(0, shadowOf(searchScreen).getResultCode());
		shadowOf(edit).receiveResult(search, 0, shadowOf(searchScreen).getResultIntent());
		assertTrue(hasCircleNear(edit, lat, lng));
	}

	private static boolean hasCircleNear(Activity edit, double lat, double lng) {
		com.baidu.mapapi.map.MapView v = (com.baidu.mapapi.map.MapView) edit.findViewById(R.id.safety_editbmapView);
		for (com.baidu.mapapi.map.Overlay o : v.getMap().getOverlays())
			if (o.getOptions() instanceof com.baidu.mapapi.map.CircleOptions) {
				com.baidu.mapapi.model.LatLng c = ((com.baidu.mapapi.map.CircleOptions) o.getOptions()).getCenter();
				if (Math.abs(c.latitude - lat) < 1e-6 && Math.abs(c.longitude - lng) < 1e-6)
					return true;
			}
		return false;
	}

	@Test
	public void emptyKeywordIsNotSearched() {
		// Given a position but no keyword, searching shows a toast instead.
		Intent search = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SearchActivity.class);
		search.putExtra("lat", 22.54);
		search.putExtra("lng", 114.05);
		final SearchActivity s = (SearchActivity) AppFlow.start(SearchActivity.class, search);
		s.findViewById(R.id.title_bar_right_iv).performClick();
		AppFlow.waitForToast(s, R.string.input_keyword);
	}
}
