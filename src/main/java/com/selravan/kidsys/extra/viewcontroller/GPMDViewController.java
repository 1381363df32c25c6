/*
 * Shows the push-message detail screen on a Google map. onCreate fills the header from the intent,
 * starts the MapView and requests the map asynchronously; onMapReady then runs initMap. initMap
 * marks the reported position, requests the fence list for arrival or departure messages and wires
 * the settings button. The address comes from a background service, which starts only once the
 * point is placed and the GoogleApiClient, connected in onStart, reports connected;
 * pendingLocation links these two steps. Fence results come back through onFencingList and are
 * drawn as circle or polygon overlays.
 */
package com.selravan.kidsys.extra.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.PushMsgDetailActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.MapUtils;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.dialog.MapSettingsDialog;
import com.selravan.kidsys.extra.net.FencingListParams;
import com.selravan.kidsys.extra.net.FencingListResult;
import com.selravan.kidsys.service.FetchAddressIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

//推送消息详情界面    Google  UI 控制类
public class GPMDViewController extends PushMsgViewController
		implements ConnectionCallbacks, OnConnectionFailedListener, OnMapReadyCallback {

	private TextView addressView;
	private MapView mapView;
	/**
	 * Message type: 7 is SOS, 9 is the detach alarm, 61 is arrival and 62 is departure; other
	 * values get no title and no marker.
	 */
	private int pushType;
	private String fencingId;
	private String terminalId;
	private GoogleMap map;
	private GoogleApiClient apiClient;
	/**
	 * Set by showLocation, and consumed and cleared by onConnected, so whichever of the map and
	 * the API client is ready last triggers the address lookup.
	 */
	private LatLng pendingLocation;	//该位置用于合并 逆向地址解析与  地图加载过程
	
	public GPMDViewController(PushMsgDetailActivity activity) {
		super(activity, R.layout.activity_pushmsgdetail_google);
	}

	// 显示位置
	private void showLocation(int lat, int lng) {
		// Converts microdegrees to degrees: 22540000 becomes 22.54.
		double dLat = lat / 1000000.0;
		double dLng = lng / 1000000.0;
		pendingLocation = new LatLng(dLat, dLng);
		BitmapDescriptor trackIcon = BitmapDescriptorFactory.fromResource(R.drawable.track_image);
		map.addMarker(new MarkerOptions().position(pendingLocation).icon(trackIcon).anchor(0.5f, 1));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(pendingLocation, 16));
		// If the client connected before the map was ready, the lookup is started here by calling
		// onConnected directly; otherwise the client's own onConnected callback starts it later.
		if (apiClient != null && apiClient.isConnected()) {
			onConnected(null);
		}
	}

	// 画安全区域
	private void drawFencing(FencingListResult fencing) {
		// A type 1 fence "1000000,2000000,300" is a circle centred at (1, 2) with radius 300.
		// Other types are ';'-separated "lat,lng" vertices in microdegrees, and each vertex needs
		// two fields.
		if (fencing.fencingtype == 1) {//圆
			String[] fields = fencing.fencingdesc.split(",");
			if (fields.length > 0) {
				double lat = Double.valueOf(fields[0]) / 1000000;
				double lng = Double.valueOf(fields[1]) / 1000000;
				int radius = Integer.valueOf(fields[2]);
				drawCircle(new LatLng(lat, lng), radius);
			}
		} else {//多边形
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
	
	//调用逆向地址解析服务
	private void startAddressService(LatLng latLng){
		// Passes the coordinates to FetchAddressIntentService together with a ResultReceiver bound
		// to the activity's handler, so the reply is delivered on that handler's thread and can
		// update addressView.
		Intent intent = new Intent(activity, FetchAddressIntentService.class);
		intent.putExtra("RECEIVER", new AddressResultReceiver(getHandler()));
		intent.putExtra("PARAM_LAT_KEY", latLng.latitude);
		intent.putExtra("PARAM_LNG_KEY", latLng.longitude);
		startService(intent);
	}

	class AddressResultReceiver extends ResultReceiver {
		public AddressResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Result code 0 is treated as success; any other code leaves the address line
			// unchanged.
			if (resultCode == 0) {
				String address = resultData.getString("RESULT_DATA_KEY");
				addressView.setText(address);
			}
		}
	}

	private void drawCircle(LatLng center, int radius) {
		map.addCircle(new CircleOptions().center(center).radius(radius)
				.fillColor(getResources().getColor(R.color.circle_fill_color)).strokeWidth(2.0f)
				.strokeColor(getResources().getColor(R.color.safe_overlay_bg)));
	}

	// 画多边形区域
	private void drawPolygon(List<LatLng> points) {
		map.addPolygon(new PolygonOptions().addAll(points)
				.fillColor(getResources().getColor(R.color.circle_fill_color)).strokeWidth(2.0f)
				.strokeColor(getResources().getColor(R.color.safe_overlay_bg)));
	}

	// 初始化视图
	private void initViews() {
		TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
		final View descIcon = findViewById(R.id.pushmsg_detail_desc_iv);
		TextView descTv = (TextView) findViewById(R.id.pushmsg_detail_desc_tv);

		pushType = getIntent().getIntExtra("type", 0);
		String desc = getIntent().getStringExtra("desc"); // 描述

		String time = getIntent().getStringExtra("time");
		// The time extra must hold a space and a clock with seconds: "day 08:30:15" ends up as
		// "08:30  ".
		time = time.split(" ")[1];
		time = time.substring(0, time.lastIndexOf(":")) + "  "; // 只显示时间

		if (pushType == 7) {// SOS报警
			titleTv.setText("SOS");
			descIcon.setBackgroundResource(R.drawable.sosmsg);
		} else if (pushType == 61) {// 到达
			titleTv.setText(activity.getString(R.string.arrived_notice));
			descIcon.setBackgroundResource(R.drawable.pushfencing_come);
		} else if (pushType == 62) {// 离开
			titleTv.setText(activity.getString(R.string.leave_notice));
			descIcon.setBackgroundResource(R.drawable.pushfencing_gone);
		} else if (pushType == 9) {//脱离手表报警
			titleTv.setText(R.string.detach_notice);
			descIcon.setBackgroundResource(R.drawable.push_antioff);
			// Detach alarms carry extra text after the first comma, and that text is cut off, so
			// "Watch removed,12" shows "Watch removed". The description must contain a comma here,
			// or substring throws.
			desc = desc.substring(0, desc.indexOf(","));//截取前面部分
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

		// Only the view is looked up here; the map object is read in initMap once the map is
		// ready.
		mapView = (MapView) findViewById(R.id.pushmsg_detail_mapview);

		addressView = (TextView) findViewById(R.id.pushmsg_detail_address_tv);
	}

	// 初始化地图
	private void initMap() {
		// Runs from onMapReady, so the map exists before showLocation places the marker on it.
		map = mapView.getMap();

		MapUtils.applyGoogleMapSettings(activity, map);
		
		Intent intent = getIntent();
		int longitude = intent.getIntExtra("origilng", 0); // 经度
		int latitude = intent.getIntExtra("origilat", 0); // 纬度
		
		// SOS and detach alarms only mark the position; fence messages also record fencingId
		// before requesting the list that onFencingList compares against.
		if (pushType == 7 || pushType == 9) {// SOS
			showLocation(latitude, longitude);
		} else if (pushType == 61 || pushType == 62) {
			fencingId = intent.getStringExtra("fencingid");
			showLocation(latitude, longitude);
			requestFencingList(new FencingListParams(GlobalState.userKey, terminalId));
		}
		// The settings button is wired only after the map is ready, so the dialog cannot act on a
		// map that is not yet set.
		findViewById(R.id.map_uisettings_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapSettings();
			}
		});
	}
	
	// 显示地图设置对话框
	private void showMapSettings() {
		// A stored "3D" or "SATELLITE" preselects its button; any other value, including null,
		// preselects 2D.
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
				// Unknown ids count as 2D. The choice is saved under the current user id before it
				// is applied to the map.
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
				MapUtils.applyGoogleMapType(mapType, map);
			}
		}).show();
	}

	@Override
	public void onResume() {
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Starts at most one lookup per shown location: clearing pendingLocation keeps a later
		// reconnect from repeating it.
		if(pendingLocation != null){//合并逆向地址解析与地图加载过程
			startAddressService(pendingLocation);
			pendingLocation = null;
		}
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		mapView.onLowMemory();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Asks the client to reconnect after a suspension; a successful reconnect runs onConnected
		// again, which does nothing unless a location is still pending.
		apiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		// The client is built in onCreate, which must run before this call; connecting here and
		// disconnecting in onStop ties the connection to the visible period.
		apiClient.connect();
	}
	
	 @Override
	public void onStop() {
	    if (apiClient.isConnected()) {
	      apiClient.disconnect();
	    }
	  }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// initMap depends on initViews, which ran in onCreate before getMapAsync was called.
		initMap();
	}

	// 重写父类方法，绘制推送对应的安全区域
	@Override
	public void onFencingList(List<FencingListResult> list) {
		// Finds the first fence whose id equals fencingId and draws it; an empty list or no match
		// shows the fence-deleted toast.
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initViews();
		// The MapView must receive onCreate with the saved state before getMapAsync. The API
		// client is only built here, and connecting waits for onStart.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		apiClient = new GoogleApiClient.Builder(activity)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .addApi(LocationServices.API)
		        .build();
	}

}
