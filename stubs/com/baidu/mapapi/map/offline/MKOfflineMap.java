// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.offline.MKOfflineMap (offline city
// maps). Answers from the small city list below and records what is downloaded (for the
// whole process, as the SDK keeps it on disk). A started download advances 10 % every
// half second on the main thread and reports each step to the listener; there is no
// map data to fetch, only the record of the download.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	static final int TYPE_DOWNLOAD_UPDATE = 0;

	private static final long STEP_MILLIS = 500;
	private static final int STEP_PERCENT = 10;

	/** id, name, size in bytes, hot city (1) or not (0). */
	private static final Object[][] CITIES = {
			{1, "Beijing", 95_420_000, 1},
			{2, "Shanghai", 88_130_000, 1},
			{3, "Guangzhou", 71_560_000, 1},
			{4, "Shenzhen", 64_870_000, 1},
			{5, "Chengdu", 58_240_000, 1},
			{6, "Hangzhou", 52_910_000, 1},
			{7, "Wuhan", 49_300_000, 0},
			{8, "Nanjing", 47_650_000, 0},
			{9, "Tianjin", 45_120_000, 0},
			{10, "Xi'an", 41_780_000, 0},
			{11, "Chongqing", 60_050_000, 0},
			{12, "Suzhou", 38_440_000, 0},
			{13, "Hong Kong", 22_310_000, 0},
	};

	/** Started downloads by city id, in the order they were started. */
	private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<Integer, MKOLUpdateElement>();
	/** The MKOfflineMap whose listener hears of each running download. */
	private static final Map<Integer, MKOfflineMap> runners = new LinkedHashMap<Integer, MKOfflineMap>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	private static ArrayList<MKOLSearchRecord> records(boolean hotOnly, String name) {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (Object[] city : CITIES) {
			String cityName = (String) city[1];
			if (hotOnly && (Integer) city[3] == 0) {
				continue;
			}
			if (name != null && !cityName.toLowerCase().contains(name.toLowerCase())) {
				continue;
			}
			list.add(new MKOLSearchRecord((Integer) city[0], cityName, (Integer) city[2]));
		}
		return list;
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return records(true, null);
	}

	/** Cities whose name contains the text (any case); null when none does. */
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		ArrayList<MKOLSearchRecord> list = records(false, name.trim());
		return list.isEmpty() ? null : list;
	}

	/** Every started download; null when none was started. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		synchronized (downloads) {
			return downloads.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(downloads.values());
		}
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		synchronized (downloads) {
			return downloads.get(cityID);
		}
	}

	/** Starts (or resumes) downloading a city's map; false for an unknown or complete one. */
	public boolean start(int cityID) {
		MKOLUpdateElement element;
		synchronized (downloads) {
			element = downloads.get(cityID);
			if (element == null) {
				String name = null;
				for (Object[] city : CITIES) {
					if ((Integer) city[0] == cityID) {
						name = (String) city[1];
					}
				}
				if (name == null) {
					return false;
				}
				element = new MKOLUpdateElement(cityID, name);
				downloads.put(cityID, element);
			} else if (element.ratio >= 100) {
				return false;
			} else if (runners.get(cityID) == this) {
				return true;
			}
			runners.put(cityID, this);
		}
		scheduleStep(element);
		return true;
	}

	/** Downloads a complete city's newer map again from the start. */
	public boolean update(int cityID) {
		synchronized (downloads) {
			MKOLUpdateElement element = downloads.get(cityID);
			if (element == null || !element.update) {
				return false;
			}
			element.update = false;
			element.ratio = 0;
		}
		return start(cityID);
	}

	/** Drops a city's map, stopping its download if it runs. */
	public boolean remove(int cityID) {
		synchronized (downloads) {
			runners.remove(cityID);
			return downloads.remove(cityID) != null;
		}
	}

	private void scheduleStep(final MKOLUpdateElement element) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (downloads) {
					if (runners.get(element.cityID) != MKOfflineMap.this
							|| downloads.get(element.cityID) != element) {
						return;
					}
					element.ratio = Math.min(100, element.ratio + STEP_PERCENT);
					if (element.ratio >= 100) {
						runners.remove(element.cityID);
					}
				}
				if (listener != null) {
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, element.cityID);
				}
				if (element.ratio < 100) {
					scheduleStep(element);
				}
			}
		}, STEP_MILLIS);
	}
}
