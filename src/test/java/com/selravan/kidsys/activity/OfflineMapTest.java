package com.selravan.kidsys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.AppFlow;
import com.selravan.kidsys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Offline maps, opened from the settings screen: download a hot city, search a city. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void hotCityDownloadsIntoTheLocalList() {
		SettingActivity settings = AppFlow.start(SettingActivity.class);
		settings.findViewById(R.id.Offline_maps_layout).performClick();
		final MapOfflineActivity offline = (MapOfflineActivity) AppFlow.follow(AppFlow.next(settings));
		View hot = offline.hotCityAdapter.getView(0, null, offline.hotCityList);
		final String city = text(hot, R.id.cityNameText);
		int hotCount = offline.hotCityAdapter.getCount();
		hot.findViewById(R.id.downloadCityImg).performClick();
		// the city moves from the hot list to the local list, downloading
		assertEquals(hotCount - 1, offline.hotCityAdapter.getCount());
		assertEquals(city, offline.updateElements.get(0).cityName);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				View local = offline.localAdapter.getView(0, null, offline.localMapList);
				return text(local, R.id.statusText).equals(offline.getString(R.string.downloaded));
			}
		});
		// a search for it now finds nothing more to download
		((EditText) offline.findViewById(R.id.searchCityEdit)).setText(city);
		offline.findViewById(R.id.searchCityImg).performClick();
		AppFlow.waitForToast(offline, R.string.offline_map_downloaded);
		assertNotEquals(city, text(offline.hotCityAdapter.getView(0, null, offline.hotCityList), R.id.cityNameText));
	}

	/** The engine reports new packages by their count, which is no city id to look up. */
	@Test
	public void newPackagesReportedByCountAreNoCityId() {
		MapOfflineActivity offline = AppFlow.start(MapOfflineActivity.class);
		offline.onGetOfflineMapState(6, 3);
	}

	@Test
	public void unknownCityIsReported() {
		MapOfflineActivity offline = AppFlow.start(MapOfflineActivity.class);
		((EditText) offline.findViewById(R.id.searchCityEdit)).setText("Atlantis");
		offline.findViewById(R.id.searchCityImg).performClick();
		AppFlow.waitForToast(offline, R.string.check_your_input);
	}
}
