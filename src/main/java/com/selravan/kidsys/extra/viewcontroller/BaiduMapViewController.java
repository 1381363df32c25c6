/*
 * Shows the detail screen for one push message on a Baidu map. The header (title, icon, time and
 * text, terminal avatar and name) comes from the launching intent. A marker is placed at the
 * reported position, and a reverse geocode fills in the address line. For arrival and departure
 * messages (types 61 and 62), it also asks the activity for the terminal's fencing list; when
 * onFencingList is called back, it draws the fence whose id matches the one in the intent.
 * onCreate must run initViews before initMap, because initMap reads pushType, terminalId and
 * baiduMap, which initViews sets. The activity's lifecycle calls are forwarded to the MapView.
 */
package com.selravan.kidsys.extra.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.PushMsgDetailActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.MapUtils;
import com.selravan.kidsys.extra.MarkerIconCache;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.dialog.MapSettingsDialog;
import com.selravan.kidsys.extra.net.FencingListParams;
import com.selravan.kidsys.extra.net.FencingListResult;

import java.util.ArrayList;
import java.util.List;

//推送消息详情界面    Baidu  UI 控制类
public class BaiduMapViewController  extends PushMsgViewController  {

	/**
	 * Message type read from the intent: 7 is SOS, 61 is arrival and 62 is departure; any other
	 * value leaves the title unset and puts nothing on the map.
	 */
	private int pushType;
	private MapView mapView;
	/**
	 * Id of the fence named in the push; it is set only for types 61 and 62 and is compared
	 * against each item in onFencingList.
	 */
	private String fencingId;
	private TextView addressView;
	private BaiduMap baiduMap;
	private String terminalId;

	public BaiduMapViewController(PushMsgDetailActivity activity) {
		super(activity, R.layout.activity_pushmsgdetail);
	}

	/**
	 * Coordinates arrive as integer microdegrees, so a lat of 31230000 becomes 31.23. The marker
	 * is anchored at its bottom centre so the icon's tip sits on the point. The camera centres
	 * there at zoom 16, and the address lookup is then started without waiting for its answer.
	 */
	private void showLocation(int lat, int lng) {
		// 画标记图标
		BitmapDescriptor trackIcon = MarkerIconCache.trackIcon();
		LatLng point = new LatLng(lat / 1000000.0, lng / 1000000.0);
		MarkerOptions markerOptions = new MarkerOptions().position(point).icon(trackIcon).anchor(0.5f, 1);
		baiduMap.addOverlay(markerOptions);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, 16));
		// 逆向地理编码解析经纬度地址信息
		reverseGeocode(point);
	}

	/**
	 * Each call creates a new GeoCoder with its own listener, and the answer arrives later through
	 * the callback. Only a non-null result with NO_ERROR updates the address line; a failed lookup
	 * leaves the line's current text.
	 */
	private void reverseGeocode(LatLng point) {
		GeoCoder geoCoder = GeoCoder.newInstance();
		// 获取返回结果
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// 获取逆向地理编码结果
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					// 抱歉，未找到结果
					return;
				} else if (addressView != null)
					addressView.setText(result.getAddress());
			}

			// Forward geocoding is part of the listener interface, but only reverseGeoCode is
			// requested here, so this callback just returns.
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				// 获取地理编码结果
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					// 抱歉，未找到结果
					return;
				}
			}
		});
		// 反Geo搜索
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(point));
	}

	private void drawCircle(LatLng center, int radius) {
		CircleOptions circleOptions = new CircleOptions().fillColor(1684313581).center(center)
				.stroke(new Stroke(2, getResources()
						.getColor(R.color.safe_overlay_bg))).radius(radius);
		baiduMap.addOverlay(circleOptions);
	}

	/**
	 * fencingdesc holds microdegree coordinates. Type 1 is a circle written as "lat,lng,radius":
	 * "31230000,121470000,500" gives centre (31.23, 121.47) and radius 500. Any other type is a
	 * polygon of "lat,lng" pairs separated by ';':
	 * "1000000,2000000;3000000,4000000;5000000,6000000" gives vertices (1,2), (3,4) and (5,6). A
	 * circle needs three comma fields and each vertex needs two, or the array indexing throws.
	 */
	private void drawFencing(FencingListResult fencing) {
		if (fencing.fencingtype == 1) {
			String[] fields = fencing.fencingdesc.split(",");
			if (fields.length > 0) {
				double lat = Double.valueOf(fields[0]) / 1000000;
				double lng = Double.valueOf(fields[1]) / 1000000;
				int radius = Integer.valueOf(fields[2]);
				drawCircle(new LatLng(lat, lng), radius);
			}
		} else {
			List<LatLng> points = new ArrayList<LatLng>();
			String[] latlngStr = fencing.fencingdesc.split(";");
			for (String pointText : latlngStr) {
				String[] array = pointText.split(",");
				double lat = Double.parseDouble(array[0]) / 1000000;
				double lng = Double.parseDouble(array[1]) / 1000000;
				points.add(new LatLng(lat, lng));
			}
			drawPolygon(points);
		}
	}

	// 画多边形区域
	private void drawPolygon(List<LatLng> points) {
		PolygonOptions polygonOptions = new PolygonOptions().points(points)
				.stroke(new Stroke(2, getResources().getColor(R.color.safe_overlay_bg)))
				.fillColor(1684313581);
		baiduMap.addOverlay(polygonOptions);
	}

	/**
	 * Reads the intent extras that drive the screen and binds the header. It also stores pushType
	 * and terminalId and fetches baiduMap, which initMap and the settings dialog depend on.
	 */
	private void initViews() {
		TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
		final View descIcon = findViewById(R.id.pushmsg_detail_desc_iv);
		TextView descTv = (TextView) findViewById(R.id.pushmsg_detail_desc_tv);

		pushType = getIntent().getIntExtra("type", 0);
		String desc = getIntent().getStringExtra("desc"); // 描述

		String time = getIntent().getStringExtra("time");
		// The time extra must hold a space followed by a clock with seconds. For "day 08:30:15",
		// the split keeps "08:30:15", cutting at the last colon and appending two spaces gives
		// "08:30  ", and that prefixes the description.
		time = time.split(" ")[1];
		time = time.substring(0, time.lastIndexOf(":")) + "  "; // 只显示时间

		if (pushType == 7) {// SOS报警
			titleTv.setText("SOS报警");
			descIcon.setBackgroundResource(R.drawable.sosmsg);
		} else if (pushType == 61) {// 到达
			titleTv.setText(activity.getString(R.string.arrived_notice));
			descIcon.setBackgroundResource(R.drawable.pushfencing_come);
		} else if (pushType == 62) {// 离开
			titleTv.setText(activity.getString(R.string.leave_notice));
			descIcon.setBackgroundResource(R.drawable.pushfencing_gone);
		}

		descTv.setText(time + desc);

		findViewById(R.id.title_bar_left_iv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		terminalId = getIntent().getStringExtra("terminalid");

		ImageView terminalIv = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		terminalIv.setVisibility(View.VISIBLE);
		terminalIv.setImageBitmap(TerminalIcons.loadIcon(activity, TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId)));

		TextView nameTv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		nameTv.setVisibility(View.VISIBLE);
		nameTv.setText(TerminalUtils.terminalName(terminalId));

		mapView = (MapView) findViewById(R.id.pushmsg_detail_mapview);
		// Removes two child views of the MapView by position; removing index 3 before index 2
		// keeps index 2 pointing at the same child it did before the first removal.
		mapView.removeViewAt(3);
		mapView.removeViewAt(2);
		baiduMap = mapView.getMap();

		MapUtils.applyBaiduMapSettings(activity, baiduMap);

		addressView = (TextView) findViewById(R.id.pushmsg_detail_address_tv);
		
		findViewById(R.id.map_uisettings_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapSettings();
			}
		});
	}
	
	// 初始化地图
	private void initMap() {
		Intent intent = getIntent();
		int longitude = intent.getIntExtra("origilng", 0); // 经度
		int latitude = intent.getIntExtra("origilat", 0); // 纬度
		// Both SOS and fence messages mark the reported position; missing coordinates default to
		// 0.
		if (pushType == 7) {// SOS
			showLocation(latitude, longitude);
		} else if (pushType == 61 || pushType == 62) {
			// fencingId must be set before the request goes out, since onFencingList compares
			// against it.
			fencingId = intent.getStringExtra("fencingid");
			showLocation(latitude, longitude);
			requestFencingList(new FencingListParams(GlobalState.userKey, terminalId));
		}
	}
	
	// 显示地图设置对话框
	private void showMapSettings() {
		// The stored map type picks the preselected radio button: "3D" and "SATELLITE" map to
		// their buttons, and anything else, including null, falls back to 2D.
		String mapType = CacheDao.queryAccountData(activity, GlobalState.userId);
		int defaultId = R.id.uisettings_2d_btn;
		if ("3D".equals(mapType)) {
			defaultId = R.id.uisettings_3d_btn;
		} else if ("SATELLITE".equals(mapType)) {
			defaultId = R.id.uisettings_satellite_btn;
		}

		new MapSettingsDialog(activity, defaultId, new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than satellite or 3D counts as 2D. The choice is stored
				// through CacheDao under the current user id, the same key showMapSettings reads,
				// and is then applied to the map.
				String mapType = "2D";
				switch (checkedId) {
				case R.id.uisettings_satellite_btn:
					mapType = "SATELLITE";
					break;
				case R.id.uisettings_3d_btn:
					mapType = "3D";
					break;
				}
				CacheDao.saveAccount(activity, GlobalState.userId, mapType);
				MapUtils.applyBaiduMapType(mapType, baiduMap);
			}
		}).show();
	}


	/**
	 * These forward the activity's lifecycle to the MapView, which the Baidu map SDK expects to
	 * receive.
	 */
	@Override
	public void onDestroy() {
		mapView.onDestroy();
	}

	@Override
	public void onResume() {
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
	}

	// 重写父类方法，绘制推送对应的安全区域
	@Override
	public void onFencingList(List<FencingListResult> list) {
		// Scans linearly and takes the first fence whose id equals fencingId. An empty list, or
		// one without that id, shows the fence-deleted toast instead of drawing anything.
		boolean exist = false;
		FencingListResult result = null;
		for (FencingListResult item : list) {
			if (item.fencingid.equals(fencingId)) {
				exist = true;
				result = item;
				break;
			}
		}
		if (exist) {
			drawFencing(result);
		} else {// 区域已删除
			ToastUtil.showShort(activity, activity.getString(R.string.fencing_deleted));
		}
	}

	/**
	 * initViews must run first, because initMap uses pushType, terminalId and baiduMap, which
	 * initViews sets.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initViews();
		initMap();
	}

}
