/*
 * Manages offline map packages through the map SDK's MKOfflineMap. One list shows the cities
 * already stored with their download state, a second shows hot cities not yet stored, and a search
 * dialog lists matching cities. The field updateElements is the shared local list, and
 * LocalMapAdapter reads it on every call, so any code that reassigns it from getAllUpdateInfo must
 * then call notifyDataSetChanged. The hot-city and search lists drop every city whose id is in
 * updateElements, so refreshHotCities is run again after each download start or removal. SDK state
 * changes arrive in onGetOfflineMapState and reload the local list.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.parser.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class MapOfflineActivity extends AutoLoginActivity implements OnClickListener, MKOfflineMapListener {
	MKOfflineMap offlineMap = null;
	EditText searchEdit;
	ImageView searchButton;
	ListView localMapList, hotCityList;
	/**
	 * Local packages as last read from the SDK; initViews swaps a null result for an empty list,
	 * so it is not null afterwards.
	 */
	ArrayList<MKOLUpdateElement> updateElements;
	LocalMapAdapter localAdapter;
	HotCityAdapter hotCityAdapter;
	SearchResultDialog searchDialog;
	private String downloadingText;
	// message 0 closes the search dialog
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				searchDialog.dismissIfShowing();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapoffline);
		downloadingText = getString(R.string.downloading_progress);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title_bar_title_tv);
		tv.setText(getString(R.string.offline_map));
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// init registers this activity as the listener, so SDK state changes reach
		// onGetOfflineMapState; it runs before getAllUpdateInfo reads the local packages.
		offlineMap = new MKOfflineMap();
		offlineMap.init(this);
		searchEdit = (EditText) findViewById(R.id.searchCityEdit);
		searchEdit.requestFocus();
		searchButton = (ImageView) findViewById(R.id.searchCityImg);
		searchButton.setOnClickListener(this);
		localMapList = (ListView) findViewById(R.id.localMapList);
		updateElements = offlineMap.getAllUpdateInfo();
		if (updateElements == null)
			updateElements = new ArrayList<MKOLUpdateElement>();
		localAdapter = new LocalMapAdapter();
		localMapList.setAdapter(localAdapter);
		// resume unfinished downloads
		for (MKOLUpdateElement element : updateElements) {
			// A ratio of 100 marks a finished package, and any other value starts that city again,
			// e.g. a city at 40 resumes.
			if (element.ratio != 100) {
				offlineMap.start(element.cityID);
			}
		}
		hotCityList = (ListView) findViewById(R.id.hotCityList);
		hotCityAdapter = new HotCityAdapter();
		hotCityList.setAdapter(hotCityAdapter);
		refreshHotCities();
		NetworkUtils.setListViewHeight(localMapList);
		NetworkUtils.setListViewHeight(hotCityList);
	}

	public void refreshHotCities() {
		ArrayList<MKOLSearchRecord> hotCities = offlineMap.getHotCityList();
		// The loop walks the copy hots while removing from hotCities, so the list being iterated
		// never changes; each city whose id matches a local package is dropped.
		ArrayList<MKOLSearchRecord> hots = new ArrayList<MKOLSearchRecord>();
		hots.addAll(hotCities);
		// hide hot cities that are already in the local list
		for (MKOLUpdateElement element : updateElements) {
			for (MKOLSearchRecord record : hots) {
				if (record.cityID == element.cityID) {
					hotCities.remove(record);
				}
			}
		}
		hotCityAdapter.setCities(hotCities);
		NetworkUtils.setListViewHeight(hotCityList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		case R.id.searchCityImg:
			// The key is trimmed, so a field holding only spaces counts as empty and gets the
			// prompt toast instead.
			String key = searchEdit.getText().toString().trim();
			if (!"".equals(key)) {
				// A new dialog is built for each search from the SDK's matches; its onCreate runs
				// on the first show, where it positions itself and fills its list.
				searchDialog = new SearchResultDialog(this, offlineMap.searchCity(key));
				if (!searchDialog.isShowing())
					searchDialog.show();
			} else {
				ToastUtil.showShort(getApplicationContext(), getString(R.string.input_city_name));
			}
			break;
		}
	}

	/**
	 * Lists search matches through a HotCityAdapter, so each row has the same download button as a
	 * hot city.
	 */
	public class SearchResultDialog extends Dialog {
		HotCityAdapter resultAdapter;
		private ArrayList<MKOLSearchRecord> records;
		private ListView resultList;

		public SearchResultDialog(Activity activity, ArrayList<MKOLSearchRecord> resultRecords) {
			super(activity);
			records = resultRecords;
		}

		// place the dialog right below the search field, filling the rest of the screen
		public void adjustWindow() {
			Window dialogWindow = this.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.TOP);
			DisplayMetrics d = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(d);
			// Example: on a screen 1920 pixels high, with the field's top at y 300 and its height
			// 100, the dialog starts at y 400, is 1520 high and matches the field's width.
			lp.width = searchEdit.getWidth();
			int[] loc = new int[2];
			searchEdit.getLocationInWindow(loc);
			lp.height = d.heightPixels - loc[1] - searchEdit.getHeight();
			lp.y = loc[1] + searchEdit.getHeight();
			dialogWindow.setAttributes(lp);
			// The dialog shows no frame of its own around the list.
			this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		public void loadResults() {
			resultList = (ListView) findViewById(R.id.searchListView);

			// results starts as a copy of records and loses each local city while the loop walks
			// records, so the list being iterated is never changed.
			ArrayList<MKOLSearchRecord> results = new ArrayList<MKOLSearchRecord>();
			if (records != null) {
				results.addAll(records);
				for (MKOLUpdateElement element : updateElements) {
					for (MKOLSearchRecord record : records) {
						if (element.cityID == record.cityID) {
							results.remove(record);
						}
					}
				}
				// When every match is already local, the dialog is closed and a toast says so; the
				// empty adapter is still set below.
				if (results.isEmpty()) {
					// The dismissal is sent as a message to the main thread, so it runs after show
					// has returned rather than inside this onCreate.
					dismissHandler.sendEmptyMessage(0);
					ToastUtil.showShort(getApplicationContext(), getString(R.string.offline_map_downloaded));
				}
				resultAdapter = new HotCityAdapter();
				resultAdapter.setCities(results);
				resultList.setAdapter(resultAdapter);
			} else {
				dismissHandler.sendEmptyMessage(0);
				ToastUtil.showShort(getApplicationContext(), getString(R.string.check_your_input));
			}
		}

		public void dismissIfShowing() {
			if (this.isShowing()) {
				this.dismiss();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature must come before setContentView, and loadResults needs the
			// inflated layout to find its ListView, so this order is fixed.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_mapoffline);
			adjustWindow();
			loadResults();
		}
	}

	/**
	 * Builds rows from updateElements; each row's button acts on the package state: it updates a
	 * finished map that has a newer version, deletes any other finished map, or deletes an
	 * unfinished one.
	 */
	public class LocalMapAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public LocalMapAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return updateElements.size();
		}

		@Override
		public Object getItem(int position) {
			return updateElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class LocalMapViewHolder {
			TextView nameText;
			ImageView deleteButton;
			TextView statusText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocalMapViewHolder holder;
			// A recycled row is reused only if it carries a holder tag; otherwise the row layout
			// is inflated and its views are cached in a new holder.
			if (convertView != null && convertView.getTag() != null) {
				holder = (LocalMapViewHolder) convertView.getTag();
			} else {
				holder = new LocalMapViewHolder();
				convertView = inflater.inflate(R.layout.listview_item_localmap, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.citynameText);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.deleteCityImg);
				holder.statusText = (TextView) convertView.findViewById(R.id.statusText);
				convertView.setTag(holder);
			}
			final MKOLUpdateElement element = updateElements.get(position);
			holder.nameText.setText(element.cityName);
			// A finished package offers an update when update is set and deletion otherwise; an
			// unfinished one shows its progress, e.g. ratio 45 gives the downloading text followed
			// by 45%.
			if (element.ratio == 100) {
				if (element.update) {
					holder.statusText.setText(getString(R.string.click_to_update));
					holder.deleteButton.setBackgroundResource(R.drawable.down_mapoffline);
					holder.deleteButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							offlineMap.update(element.cityID);
							notifyDataSetChanged();
							NetworkUtils.setListViewHeight(localMapList);
						}
					});
				} else {
					holder.statusText.setText(getString(R.string.downloaded));
					holder.deleteButton.setBackgroundResource(R.drawable.delete_mapoffline);
					holder.deleteButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The city is dropped from the SDK and from updateElements, then
							// refreshHotCities lets it appear again among the hot cities.
							offlineMap.remove(element.cityID);
							updateElements.remove(element);
							notifyDataSetChanged();
							NetworkUtils.setListViewHeight(localMapList);
							refreshHotCities();
						}
					});
				}
			} else {
				holder.statusText.setText(downloadingText + element.ratio + "%");
				holder.deleteButton.setBackgroundResource(R.drawable.delete_mapoffline);
				holder.deleteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						offlineMap.remove(element.cityID);
						updateElements.remove(element);
						notifyDataSetChanged();
						NetworkUtils.setListViewHeight(localMapList);
						refreshHotCities();
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Serves both the hot-city list and the search dialog; cities is null until setCities is
	 * called, and getCount then returns 0.
	 */
	public class HotCityAdapter extends BaseAdapter {
		private List<MKOLSearchRecord> cities;

		public HotCityAdapter() {
		}

		public void setCities(List<MKOLSearchRecord> offlineMapSearchRecords) {
			this.cities = offlineMapSearchRecords;
			notifyDataSetChanged();
		}

		class HotCityViewHolder {
			TextView cityNameText;
			ImageView downloadButton;
			TextView mapSizeText;
		}

		@Override
		public int getCount() {
			return cities == null ? 0 : cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HotCityViewHolder holder;
			if (convertView != null && convertView.getTag() != null) {
				holder = (HotCityViewHolder) convertView.getTag();
			} else {
				holder = new HotCityViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listview_item_hotcity, null);
				holder.cityNameText = (TextView) convertView.findViewById(R.id.cityNameText);
				holder.downloadButton = (ImageView) convertView.findViewById(R.id.downloadCityImg);
				holder.mapSizeText = (TextView) convertView.findViewById(R.id.mapSizeText);
				convertView.setTag(holder);
			}
			final MKOLSearchRecord record = cities.get(position);
			holder.cityNameText.setText(record.cityName);
			// size is divided by 1024 twice and shown with two decimals, e.g. 3145728 gives 3.00M.
			holder.mapSizeText.setText(String.format("%.2f", (double) record.size / 1024 / 1024) + "M");
			holder.downloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a connection, only a toast appears. Otherwise the download starts
					// and updateElements is reloaded so the city shows in the local list. The hot
					// cities are then filtered again so it leaves that list, and any open search
					// dialog is closed.
					if (NetworkUtils.isNetworkConnected(MapOfflineActivity.this)) {
						offlineMap.start(record.cityID);
						ToastUtil.showShort(getApplicationContext(), getString(R.string.start_download_map));
						updateElements = offlineMap.getAllUpdateInfo();
						localAdapter.notifyDataSetChanged();
						refreshHotCities();
						NetworkUtils.setListViewHeight(localMapList);
						if (searchDialog != null)
							searchDialog.dismissIfShowing();
					} else {
						ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
					}
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case 0:
			updateElements = offlineMap.getAllUpdateInfo();
			localAdapter.notifyDataSetChanged();
			NetworkUtils.setListViewHeight(localMapList);
			break;
		case 4: // a downloaded city has a newer map; state is its city id
			MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
			if (update.update) {
				updateElements = offlineMap.getAllUpdateInfo();
				localAdapter.notifyDataSetChanged();
				NetworkUtils.setListViewHeight(localMapList);
			}
			break;
		case 6: // new offline packages; state is how many
			Log.d("OfflineMap", String.format("add offlinemap num:%d", state));
			break;
		}
	}
}
