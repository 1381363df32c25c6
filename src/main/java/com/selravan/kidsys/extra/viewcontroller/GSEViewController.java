/*
 * Lets the user view, add or edit a geofence on a Google map, either a circle or a four-corner
 * polygon around a centre point. onCreate reads intent extras that pick add mode, which starts
 * editable at a remembered or fixed centre, or view mode, which parses the saved fence text. After
 * onMapReady, seek-bar moves, shape buttons, map taps, terminal location results and phone fixes
 * all end in draw methods that clear the map, redraw the shape and centre marker, and rewrite
 * fencingDesc. Address lookups run only while the Play services client is connected, and one
 * pending point is replayed on connect.
 */
package com.selravan.kidsys.extra.viewcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.SafeCommitActivity;
import com.selravan.kidsys.activity.SearchActivity;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.MapUtils;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GeoDistance;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.MapSettingsDialog;
import com.selravan.kidsys.extra.net.LocationParams;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.parser.NetworkUtils;
import com.selravan.kidsys.service.FetchAddressIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for clicks, Play services connection events, fused location fixes, map
 * taps and map readiness, so all of these callbacks share the fields below directly.
 */
public class GSEViewController extends SafetyEditViewController implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMapClickListener, OnMapReadyCallback {

    /**
     * fencingDesc holds the fence as text, "latE6,lngE6,radius" for a circle or "latE6,lngE6" per
     * corner joined by ";" for a polygon. Every draw method overwrites it, and the commit screens
     * receive whatever it holds at click time.
     */
    private String terminalId, fencingDesc, fencingId, fencingName;
    /**
     * fencingType 1 means circle and any other value takes the polygon branch. intentType 1
     * selects add mode and any other value selects view mode. The defaults 1, 2, 3 and 0 apply
     * when the extras are absent.
     */
    private int fencingType, intentType, notice, mapType;

    private TextView titleView;
    private ImageView titleRightImage;

    /**
     * The selected state of the two location layouts shows which source last placed the centre:
     * the terminal or the phone.
     */
    private LinearLayout honeyLocationLayout, phoneLocationLayout, changeLocationLayout;
    private RelativeLayout lookTypeLayout, editTypeLayout, changeLayout;
    private ImageView changeImage, selectImage;

    // 地图相关
    private MapView mapView;
    /**
     * Null until onMapReady runs initMap. Every draw method dereferences it, so none may run
     * before that callback.
     */
    private GoogleMap map;
    private TextView addressTextView;
    /**
     * Current fence centre, shared by the draw calls, the camera listener and address lookup. Each
     * relocation replaces it through showLocation.
     */
    private LatLng centerLatLng;
    /**
     * Progress p maps to a size of p*10+500 metres. With the maximum set to 150 the range is 500
     * to 2000 metres; for example, progress 50 gives 1000.
     */
    private SeekBar sizeSeekBar;

    // 信息窗口
    private View infoWindow;
    /**
     * Label inside the floating info window. Circle draws show a single diameter line; polygon
     * draws show two size lines.
     */
    private TextView radiusMessage;

    // 矩形四边编辑
    private LinearLayout changeRectLayout;
    private ImageView rectImage1, rectImage2, rectImage3;

    // 当前图形信息
    private int shapeType; // 0 圆形 1 正方形 2 矩形-宽 3 矩形-高
    /**
     * widthMeters and heightMeters hold the size last drawn, which lets the width-only and
     * height-only modes keep the other side. The rect pair is filled only when a saved polygon is
     * parsed in initViews.
     */
    private double widthMeters, heightMeters, rectWidthMeters, rectHeightMeters;
    /**
     * Tracks whether the rectangle mode buttons are open, so selectImage can toggle them.
     */
    private boolean rectLayoutShown;

    // 地图设置
    private View uiSettingsButton;

    private TerminalConfigResult terminalConfig;
    /**
     * Gates map taps and changes the title button from starting edit mode to opening search. It is
     * true from the start in add mode.
     */
    private boolean editEnabled;
    /**
     * Set in add mode so that a failed terminal lookup falls back to the phone's own position.
     * onSwitchResult can also set it.
     */
    private boolean locatePending;
    private boolean defaultFencing;

    // 多边形
    private List<LatLng> polygonPoints = new ArrayList<LatLng>();
    /**
     * Marker icon for the fence centre, anchored at its middle by addCenterMarker.
     */
    BitmapDescriptor centerIcon = BitmapDescriptorFactory.fromResource(R.drawable.safezoom_center_point);

    private GoogleApiClient apiClient;
    /**
     * Cleared before disconnect in onStop and on failure or suspension. While false, fetchAddress
     * parks its point and requestPhoneLocation does nothing.
     */
    public boolean connected; // Google 服务是否已连接
    /**
     * Holds only the most recent point requested while disconnected; a newer request overwrites
     * it.
     */
    private LatLng pendingLatLng;// waiting to fetch address
    /**
     * Built lazily on the first phone-location request and reused afterwards.
     */
    private LocationRequest locationRequest;

    public GSEViewController(Activity activity) {
        super(activity, R.layout.activity_safety_edit_google);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before initViews, which branches on intentType and fencingType and
        // parses fencingDesc.
        Intent intent = getIntent();
        fencingId = intent.getStringExtra("fencingid");
        fencingDesc = intent.getStringExtra("fencingdesc");
        fencingType = intent.getIntExtra("fencingtype", 1);
        intentType = intent.getIntExtra("intenttype", 2);
        fencingName = intent.getStringExtra("fencingname");
        terminalId = intent.getStringExtra("terminalid");
        notice = intent.getIntExtra("notice", 3);
        mapType = intent.getIntExtra("maptype", 0);
        defaultFencing = intent.getBooleanExtra("isDefaultFencing", false);
        terminalConfig = GlobalState.terminalConfigCache.get(terminalId);
        // initViews assigns mapView at its very end, so it must run before the MapView lifecycle
        // calls below.
        initViews();
        mapView.onCreate(savedInstanceState);
        // Drawing starts only when onMapReady fires; until then map stays null.
        mapView.getMapAsync(this);
        // The client is built here but connected in onStart. Its state reaches the rest of the
        // class only through the connected flag.
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    @Override
    public void onDestroy() {
        // Forwards the lifecycle event to MapView, which the Maps API requires from the hosting
        // screen.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void onStart() {
        // Pairs with onStop. A successful connection then flushes any pending address lookup in
        // onConnected.
        apiClient.connect();
    }

    @Override
    public void onStop() {
        // Cleared first so that lookups requested during teardown are parked as pending instead of
        // being sent.
        connected = false;
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * 显示传入的位置
     */
    private void showLocation(LatLng latLng, String address) {
        // Moves the fence to the new point, zooms to level 15 and shows the placeholder address
        // text. It then redraws the current shape at the seek bar's size and starts the real
        // address lookup.
        centerLatLng = latLng;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 15f));
        addressTextView.setText(address);
        if (shapeType == 0) { // circle
            // Passing false to the polygon draws makes them reposition the info window through
            // showRectInfo. The circle path uses updateCircleFence, which also repositions it. For
            // example, progress 70 draws at 1200 m.
            updateCircleFence(centerLatLng, sizeSeekBar.getProgress() * 10 + 500);
        } else if (shapeType == 1) { // square
            drawSquareFence(centerLatLng, sizeSeekBar.getProgress() * 10 + 500, false);
        } else if (shapeType == 2) {
            drawRectFence(centerLatLng, sizeSeekBar.getProgress() * 10 + 500, false);
        } else if (shapeType == 3) {
            drawRectFenceByHeight(centerLatLng, sizeSeekBar.getProgress() * 10 + 500, false);
        }
        // Without a connection the point is parked and looked up after onConnected.
        fetchAddress(latLng);
    }

    private void fetchAddress(LatLng latLng) {
        if (connected) {
            // Sends latitude and longitude as separate double extras together with a receiver
            // bound to getHandler(), so onReceiveResult runs on that handler's thread.
            Intent intent = new Intent(activity, FetchAddressIntentService.class);
            intent.putExtra("RECEIVER", new AddressResultReceiver(getHandler()));
            intent.putExtra("PARAM_LAT_KEY", latLng.latitude);
            intent.putExtra("PARAM_LNG_KEY", latLng.longitude);
            startService(intent);
        } else {
            pendingLatLng = latLng;
        }
    }

    /**
     * Seek-bar variant of the circle draw. It produces the same shape and fencingDesc as
     * updateCircleFence but only updates the label text, leaving the info window where it is.
     */
    private void drawCircleFence(LatLng latLng, int diameterMeters) {
        // clear() also removes the centre marker, so the marker is added again after the circle.
        map.clear();
        CircleOptions geofenceCircleOptions = new CircleOptions().fillColor(
                getResources().getColor(R.color.circle_fill_color)).center(latLng)
                .strokeWidth(2f)
                .strokeColor(getResources().getColor(R.color.safe_overlay_bg))
                .radius(diameterMeters / 2);
        map.addCircle(geofenceCircleOptions);
        addCenterMarker(latLng);
        radiusMessage.setText(diameterLabel + diameterMeters + meterUnit);
        StringBuilder sb = new StringBuilder();
        // Coordinates are stored as truncated microdegrees. For example, centre 30.5, 114.25 with
        // a 1200 m diameter gives "30500000,114250000,600".
        sb.append((int)(latLng.latitude*1E6)).append(",").append((int)(latLng.longitude*1E6))
            .append(",").append(diameterMeters/2);
        fencingDesc = sb.toString();
    }

    private void initViews() {
        // The info window is a plain view laid over the map, not a marker window, so its position
        // is set by hand from the map projection.
        infoWindow = View.inflate(activity, R.layout.layout_radius_message, null);
        radiusMessage = (TextView) infoWindow.findViewById(R.id.radius_message);
        ViewGroup contener = (ViewGroup) findViewById(R.id.infowindow_contener);
        contener.addView(infoWindow);
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        titleRightImage = (ImageView) findViewById(R.id.title_bar_right_iv);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_bar_title_tv);
        // Tapping the title closes the screen, the same as the left title button.
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView titleTerminalIconImage = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        titleTerminalIconImage.setVisibility(View.VISIBLE);
        // The icon and name are both derived from the terminal id through TerminalUtils.
        titleTerminalIconImage.setImageBitmap(TerminalIcons.loadIcon(activity,
                TerminalUtils.userTerminalIdOf(terminalId), TerminalUtils.terminalGender(terminalId)));
        TextView titleTerminalNameView = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        titleTerminalNameView.setVisibility(View.VISIBLE);
        titleTerminalNameView.setText(TerminalUtils.terminalName(terminalId));
        honeyLocationLayout = (LinearLayout) findViewById(R.id.honey_location_layout);
        honeyLocationLayout.setOnClickListener(this);
        phoneLocationLayout = (LinearLayout) findViewById(R.id.phone_location_layout);
        phoneLocationLayout.setOnClickListener(this);
        changeLocationLayout = (LinearLayout) findViewById(R.id.safezoom_changelocation_layout);
        lookTypeLayout = (RelativeLayout) findViewById(R.id.safezoom_looktype_layout);
        editTypeLayout = (RelativeLayout) findViewById(R.id.safezoom_edittype_layout);
        changeLayout = (RelativeLayout) findViewById(R.id.changeLayout);
        sizeSeekBar = (SeekBar) findViewById(R.id.safety_seekbar);
        addressTextView = (TextView) findViewById(R.id.safezoom_address_textview);
        findViewById(R.id.safezoom_lookinfo_image).setOnClickListener(this);
        findViewById(R.id.safezoom_setting_image).setOnClickListener(this);
        ((TextView) findViewById(R.id.safezoom_looktype_textview)).setText(fencingName);
        ((TextView) findViewById(R.id.safezoom_edittype_textview))
                .setText(activity.getString(R.string.fencing_help));
        changeImage = (ImageView) findViewById(R.id.changeImage);
        changeImage.setOnClickListener(this);
        findViewById(R.id.shrinkImage).setOnClickListener(this);
        findViewById(R.id.enlargeImage).setOnClickListener(this);
        selectImage = (ImageView) findViewById(R.id.selectImage);
        selectImage.setOnClickListener(this);
        changeRectLayout = (LinearLayout) findViewById(R.id.changeRectLayout);
        rectImage1 = (ImageView) findViewById(R.id.rectImage1);
        rectImage1.setOnClickListener(this);
        rectImage2 = (ImageView) findViewById(R.id.rectImage2);
        rectImage2.setOnClickListener(this);
        rectImage3 = (ImageView) findViewById(R.id.rectImage3);
        rectImage3.setOnClickListener(this);

        // Default size for add mode and fallback for view mode: progress 50 gives 1000 m.
        int progress = 50;
        if (intentType == 1) {
            editEnabled = true;
            locatePending = true;
            honeyLocationLayout.setSelected(true);
            // The last known centre is stored per user as two strings, keyed by "lat2" and "lng2"
            // plus the user id.
            String lat2Key = "lat2" + GlobalState.userId, lng2Key = "lng2" + GlobalState.userId;
            String lat2 = ConfigPrefs.getString(activity, lat2Key, null), lng2 = ConfigPrefs
                    .getString(activity, lng2Key, null);

            if (lat2 != null && lng2 != null) {
                // A stored value that fails to parse leaves centerLatLng null, so the fixed
                // fallback below is used.
                try {
                    centerLatLng = new LatLng(Double.parseDouble(lat2), Double.parseDouble(lng2));
                } catch (Exception e) {

                }
            }

            if (centerLatLng == null) {
                // Fallback centre used when nothing saved is usable.
                centerLatLng = new LatLng(39.908708, 116.397502);
            }
            // Add mode shows the editing controls at once and hides the title action button.
            titleRightImage.setVisibility(View.INVISIBLE);
            changeLocationLayout.setVisibility(View.VISIBLE);
            lookTypeLayout.setVisibility(View.GONE);
            editTypeLayout.setVisibility(View.VISIBLE);
            changeLayout.setVisibility(View.VISIBLE);
            titleView.setText(activity.getString(R.string.add));
        } else {// 查看 编辑
            titleView.setText(activity.getString(R.string.check));
            titleRightImage.setBackgroundResource(R.drawable.select_safety_edit);
            // View mode hides the size controls until the title button turns editing on.
            changeLayout.setVisibility(View.INVISIBLE);
            if (fencingType == 1) {// 圆形
                changeImage.setBackgroundResource(R.drawable.change2);
                // Expects at least three comma-separated fields: latitude and longitude in
                // microdegrees, then the radius in metres.
                String[] descDatas = fencingDesc.split(",");
                if (descDatas.length > 0) {
                    // (纬度,经度,半径米)
                    double latVal = Double.valueOf(descDatas[0]) / 1E6;
                    double lngVal = Double.valueOf(descDatas[1]) / 1E6;
                    // The radius is doubled because the seek bar works in diameter. A description
                    // ending in ",600" gives 1200 m and progress 70.
                    double diameterMeters = Integer.valueOf(descDatas[2]) * 2;
                    progress = radiusToProgress((int) diameterMeters);
                    centerLatLng = new LatLng(latVal, lngVal);
                }

            } else {// 正方形
                changeImage.setBackgroundResource(R.drawable.change1);
                // point1,point2,point3,point4
                String[] descDatas = fencingDesc.split(";");
                for (String item : descDatas) {
                    String[] coords = item.split(",");
                    double latVal = Double.parseDouble(coords[0]) / 1E6;
                    double lngVal = Double.parseDouble(coords[1]) / 1E6;
                    polygonPoints.add(new LatLng(latVal, lngVal));
                }

                // 求中心点
                double centerLng = ((polygonPoints.get(1).longitude - polygonPoints.get(2).longitude) / 2)
                        + polygonPoints.get(2).longitude;

                double centerLat = (polygonPoints.get(0).latitude - polygonPoints.get(1).latitude) / 2
                        + polygonPoints.get(1).latitude;
                centerLatLng = new LatLng(centerLat, centerLng);
                // 求宽度
                rectWidthMeters = GeoDistance.distanceMeters(polygonPoints.get(1),
                        polygonPoints.get(2));
                // Rounds to the nearest 10 m. For 1234.6, (int)(123.46+0.5) is 123, giving 1230;
                // for 1235, it is 124, giving 1240.
                rectWidthMeters = ((int) (rectWidthMeters / 10 + 0.5)) * 10;
                rectHeightMeters = GeoDistance.distanceMeters(polygonPoints.get(1),
                        polygonPoints.get(0));
                rectHeightMeters = ((int) (rectHeightMeters / 10 + 0.5)) * 10;
                // Both sides are capped at 2000 m, the seek bar's largest size.
                rectWidthMeters = rectWidthMeters > 2000 ? 2000 : rectWidthMeters;
                rectHeightMeters = rectHeightMeters > 2000 ? 2000 : rectHeightMeters;
                // The seek bar starts from the longer side; 1230 by 800 gives progress 73.
                progress = radiusToProgress((int) (rectWidthMeters > rectHeightMeters ? rectWidthMeters
                        : rectHeightMeters));
            }

        }
        // A maximum of 150 caps sizes at 150*10+500 = 2000 m.
        sizeSeekBar.setMax(150);
        // The change listener is attached only in initMap, so this initial value draws nothing on
        // its own.
        sizeSeekBar.setProgress(progress);
        // Must be found here because onCreate calls mapView.onCreate immediately after initViews.
        mapView = (MapView) findViewById(R.id.mapview);
    }

    private void initMap() {
        // Assigns the field that every draw method uses.
        map = mapView.getMap();
        // Applies the shared map settings through MapUtils before any listener is attached.
        MapUtils.applyGoogleMapSettings(activity, map);
        map.setOnMapClickListener(this);
        // Centres the camera at zoom 15 on the centre chosen in initViews.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 15f));
        sizeSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Fires both for drags and for setProgress calls, so the shrink, enlarge and
                    // rectangle buttons also redraw through here. Passing true keeps the info
                    // window in place and changes only its text.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (shapeType == 0) {// 圆
                            drawCircleFence(centerLatLng, progress * 10 + 500);
                        } else if (shapeType == 1) {// 正方形
                            drawSquareFence(centerLatLng, progress * 10 + 500, true);
                        } else if (shapeType == 2) {
                            drawRectFence(centerLatLng, progress * 10 + 500, true);
                        } else if (shapeType == 3) {
                            drawRectFenceByHeight(centerLatLng, progress * 10 + 500, true);
                        }
                    }
                });

        // Keeps the info window pinned above the fence centre as the camera pans or zooms. With
        // the centre at screen point (540, 800) and a 200 by 80 window, the left margin is 440 and
        // the top margin is 720.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Point point = null;
                try {
                    // If the projection fails, point stays null and the window stays where it was.
                    point = map.getProjection().toScreenLocation(centerLatLng);
                } catch (Exception e) {
                }

                if (point != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindow
                            .getLayoutParams();
                    params.leftMargin = point.x
                            - infoWindow.getWidth() / 2;
                    params.topMargin = point.y
                            - infoWindow.getHeight();
                    infoWindow.setLayoutParams(params);
                }
            }
        });
        // Looks up the starting address. If the client is not yet connected, the point waits for
        // onConnected.
        fetchAddress(centerLatLng);
        // fencingType 1 draws the circle. Otherwise the saved polygon is drawn as given and
        // shapeType becomes square mode, so later seek changes redraw it as a square around
        // centerLatLng.
        if (fencingType == 1) {// 圆形
            updateCircleFence(centerLatLng, sizeSeekBar.getProgress() * 10 + 500);
        } else {
            shapeType = 1;
            showPolygonFence(centerLatLng, polygonPoints, rectWidthMeters, rectHeightMeters);
        }
        // Add mode asks for the terminal's position straight away. A failed answer falls back to
        // the phone in onLocationResult while locatePending is set.
        if (intentType == 1) {
            requestLocation(new LocationParams(GlobalState.userKey, terminalId));
        }
        // The settings button gets its listener only once the map exists, because the dialog
        // applies its choice to map.
        uiSettingsButton = findViewById(R.id.map_uisettings_btn);
        uiSettingsButton.setOnClickListener(this);
    }

    private void showMapTypeDialog() {
        // The stored map type string picks the checked radio button. Any value other than "3D" or
        // "SATELLITE", including null, checks 2D.
        String mapType = CacheDao.queryAccountData(activity, GlobalState.userId);
        int checkedId = R.id.uisettings_2d_btn;
        if ("3D".equals(mapType)) {
            checkedId = R.id.uisettings_3d_btn;
        } else if ("SATELLITE".equals(mapType)) {
            checkedId = R.id.uisettings_satellite_btn;
        }
        // Places the dialog 48 dp below the top of the settings button.
        int top = uiSettingsButton.getTop() + DensityUtil.dipToPx(activity, 48f);
        new MapSettingsDialog(activity, checkedId, new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each choice is saved per user first and then applied to the live map. An unknown
                // id falls back to "2D".
                String type = "2D";
                switch (checkedId) {
                    case R.id.uisettings_satellite_btn:
                        type = "SATELLITE";
                        break;
                    case R.id.uisettings_3d_btn:
                        type = "3D";
                        break;
                }
                CacheDao.saveAccount(activity, GlobalState.userId, type);
                MapUtils.applyGoogleMapType(type, map);
            }
        }, top).show();
    }

    private void requestPhoneLocation() {
        // Does nothing while the client is disconnected, and nothing is parked for later.
        if (connected) {
            if (locationRequest == null) {
                locationRequest = new LocationRequest();
                locationRequest.setPriority(100);
            }
            // Starts updates only if fine or coarse location is granted. Otherwise it asks for
            // both with request code 0 and returns without starting updates.
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                Logger.getInstance().logInfo("=============================================发起手机定位");
                // Fixes arrive in onLocationChanged(Location), which removes the updates after the
                // first one.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    /**
     * 尺寸(米) 转进度
     */
    public int radiusToProgress(int sizeMeters) {
        // Inverse of the size formula, using integer division: 1000 gives 50, 1234 gives 73, and
        // sizes below 500 give a negative value.
        int progress = (sizeMeters - 500) / 10;
        return Math.round(progress);
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onLocationChanged(double lat, double lng) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing updates first turns the request into a single fix.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        honeyLocationLayout.setSelected(false);
        phoneLocationLayout.setSelected(true);
        ToastUtil.showShort(activity, locationSuccessMsg);
        // The fix is converted through MapUtils.toChinaLatLng before it becomes the centre. The
        // address line shows loadingAddressMsg until the lookup answers.
        showLocation(MapUtils.toChinaLatLng(location.getLatitude(), location.getLongitude()),
                loadingAddressMsg);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Flushes the single parked lookup and clears it so that it is not repeated.
        connected = true;
        if (pendingLatLng != null) {
            fetchAddress(pendingLatLng);
            pendingLatLng = null;
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // A null result, or an original latitude or longitude of zero, counts as no fix.
        if (result == null || result.origilat == 0 || result.origilng == 0) {
            if (locatePending) {
                // The flag is cleared before the phone request, so this fallback fires once, and
                // later failures show the toast instead.
                locatePending = false;
                requestPhoneLocation();
            } else {
                ToastUtil.showShort(activity, openWatchMsg);
            }
            return;
        } else {
            honeyLocationLayout.setSelected(true);
            phoneLocationLayout.setSelected(false);
            // Displays the googlelat/googlelng pair converted from microdegrees, not the original
            // pair checked above.
            showLocation(new LatLng(result.googlelat / 1E6, result.googlelng / 1E6),
                    loadingAddressMsg);
            ToastUtil.showShort(activity, watchLocationSuccessMsg);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Leaves the client unconnected; the next onStart tries again.
        connected = false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // All map setup waits for this callback.
        initMap();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps move the fence only after editing is on. Both source highlights are cleared because
        // the user placed the centre.
        if (editEnabled) {// 开启了编辑
            honeyLocationLayout.setSelected(false);
            phoneLocationLayout.setSelected(false);
            showLocation(latLng, loadingAddressMsg);
        }
    }

    /**
     * 更新圆形
     *
     * @param center         中心点
     * @param diameterMeters 直径
     */
    public void updateCircleFence(LatLng center, int diameterMeters) {
        // Circle draw used on relocation. Besides redrawing and rewriting fencingDesc, it
        // positions the info window above the centre through showRadiusInfo.
        map.clear();
        CircleOptions geofenceCircleOptions = new CircleOptions().fillColor(
                getResources().getColor(R.color.circle_fill_color)).center(center).strokeWidth(2f)
                .strokeColor(getResources().getColor(R.color.safe_overlay_bg))
                .radius(diameterMeters / 2);
        map.addCircle(geofenceCircleOptions);
        addCenterMarker(center);
        showRadiusInfo(center, diameterMeters);
        StringBuilder sb = new StringBuilder();
        sb.append((int)(center.latitude*1E6)).append(",").append((int)(center.longitude*1E6))
                .append(",").append(diameterMeters/2);
        fencingDesc = sb.toString();
    }

    /**
     * Sets the two-line size text and moves the info window above the given centre. If the
     * projection fails, nothing changes, not even the text.
     */
    public void showRectInfo(LatLng centerLatLng, int diameterMeters,int widthMeters) {
        Point point = null;
        try {
            point = map.getProjection().toScreenLocation(centerLatLng);
        } catch (Exception e) {
        }
        if (point != null) {
            radiusMessage.setText(lengthLabel+ diameterMeters + meterUnit +",\n"
                    +widthLabel + widthMeters + meterUnit);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindow.getLayoutParams();
            params.leftMargin = point.x - infoWindow.getWidth() / 2;
            params.topMargin = point.y - infoWindow.getHeight();
            infoWindow.setLayoutParams(params);
            // In this class the window is made visible only here and in showRadiusInfo. The
            // seek-bar draws change its text without showing it.
            if (infoWindow.getVisibility() == View.INVISIBLE) {
                infoWindow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 画正方形
     */
    public void drawSquareFence(LatLng center, int widthHeightMeters, boolean setRadius) {
        // Sets both stored sides to the same value, so later width-only or height-only edits start
        // from a square.
        widthMeters = heightMeters = widthHeightMeters;
        double centerLat = center.latitude;
        double centerLng = center.longitude;
        // Converts metres to degrees: latitude uses 111000 m per degree, and longitude scales that
        // by the cosine term. For a 1000 m side where the cosine is 0.5, latOffset is about
        // 0.004505 and lngOffset about 0.009009.
        double latOffset = heightMeters / 2 / 111000d;
        double lngOffset = widthMeters / 2
                / (111.0 * Math.cos(NetworkUtils.toRadians(centerLat)) * 1000.0);
        // Corners run north-west, north-east, south-east, south-west, and drawPolygon writes them
        // to fencingDesc in that order.
        LatLng nwPoint = new LatLng(centerLat + latOffset, centerLng - lngOffset);
        LatLng nePoint = new LatLng(centerLat + latOffset, centerLng + lngOffset);
        LatLng sePoint = new LatLng(centerLat - latOffset, centerLng + lngOffset);
        LatLng swPoint = new LatLng(centerLat - latOffset, centerLng - lngOffset);
        List<LatLng> points = new ArrayList<LatLng>();
        points.add(nwPoint);
        points.add(nePoint);
        points.add(sePoint);
        points.add(swPoint);
        drawPolygon(points);
        // drawPolygon cleared the map, so the marker must be added after it.
        addCenterMarker(center);
        // true, used by the seek bar and the shape toggle, changes only the text. false, used on
        // relocation, also moves the window through showRectInfo.
        if (setRadius) {
            radiusMessage.setText(lengthLabel+widthHeightMeters + meterUnit +",\n"
                    +widthLabel + widthHeightMeters + meterUnit);
        } else {
            showRectInfo(center, widthHeightMeters,widthHeightMeters);
        }
    }

    /**
     * 画矩形
     */
    public void drawRectFence(LatLng center, int widthMeters, boolean setRadius) {
        // Only the width changes; the height stays at whatever the last square, saved polygon or
        // height edit left.
        this.widthMeters = widthMeters;
        double centerLat = center.latitude;
        double centerLng = center.longitude;
        double latOffset = heightMeters / 2 / 111000d;
        double lngOffset = this.widthMeters / 2
                / (111.0 * Math.cos(NetworkUtils.toRadians(centerLat)) * 1000.0);
        LatLng nwPoint = new LatLng(centerLat + latOffset, centerLng - lngOffset);
        LatLng nePoint = new LatLng(centerLat + latOffset, centerLng + lngOffset);
        LatLng sePoint = new LatLng(centerLat - latOffset, centerLng + lngOffset);
        LatLng swPoint = new LatLng(centerLat - latOffset, centerLng - lngOffset);
        List<LatLng> points = new ArrayList<LatLng>();
        points.add(nwPoint);
        points.add(nePoint);
        points.add(sePoint);
        points.add(swPoint);
        drawPolygon(points);
        addCenterMarker(center);
        // This local copy shadows the field so that the label shows a whole number.
        int heightMeters = (int) this.heightMeters;
        if (setRadius) {
            radiusMessage.setText(lengthLabel+widthMeters + meterUnit +",\n"
                    +widthLabel + heightMeters + meterUnit);
        } else {
            showRectInfo(center, widthMeters,heightMeters);
        }
    }

    public void drawRectFenceByHeight(LatLng center, int heightMeters, boolean setRadius) {
        // Mirror of drawRectFence: only the height changes and the stored width is kept.
        this.heightMeters = heightMeters;
        double centerLat = center.latitude;
        double centerLng = center.longitude;
        double latOffset = this.heightMeters / 2 / 111000d;
        double lngOffset = widthMeters / 2
                / (111.0 * Math.cos(NetworkUtils.toRadians(centerLat)) * 1000.0);
        LatLng nwPoint = new LatLng(centerLat + latOffset, centerLng - lngOffset);
        LatLng nePoint = new LatLng(centerLat + latOffset, centerLng + lngOffset);
        LatLng sePoint = new LatLng(centerLat - latOffset, centerLng + lngOffset);
        LatLng swPoint = new LatLng(centerLat - latOffset, centerLng - lngOffset);
        List<LatLng> points = new ArrayList<LatLng>();
        points.add(nwPoint);
        points.add(nePoint);
        points.add(sePoint);
        points.add(swPoint);
        drawPolygon(points);
        addCenterMarker(center);
        // This local copy shadows the field so that the label shows whole metres.
        int widthMeters = (int) this.widthMeters;
        if (setRadius) {
            radiusMessage.setText(lengthLabel+widthMeters + meterUnit +",\n"
                    +widthLabel + heightMeters + meterUnit);
        } else {
            showRectInfo(center, widthMeters,heightMeters);
        }
    }

    /**
     * 多边形
     */
    public void showPolygonFence(LatLng center, List<LatLng> lngLatList, double widthMeters, double heightMeters) {
        // Draws the saved corners exactly as given instead of rebuilding them from the centre.
        map.clear();
        PolygonOptions polygonOptions = new PolygonOptions().addAll(lngLatList).strokeWidth(2f)
                .strokeColor(getResources().getColor(R.color.safe_overlay_bg))
                .fillColor(getResources().getColor(R.color.circle_fill_color));
        map.addPolygon(polygonOptions);
        addCenterMarker(center);
        // The info text uses the passed sizes before they are stored in the fields below.
        showRectInfo(center, (int) widthMeters,(int) heightMeters);
        // Stored so that the square and rectangle modes start from the saved size.
        this.widthMeters = widthMeters;
        this.heightMeters = heightMeters;
        StringBuilder sb = new StringBuilder();
        for(LatLng latLng:lngLatList){
            sb.append((int)(latLng.latitude*1E6)).append(",").append((int)(latLng.longitude*1E6))
                    .append(";");
        }
        // Drops the trailing ";". An empty list leaves an empty builder, and deleteCharAt(-1)
        // throws.
        sb.deleteCharAt(sb.length()-1);
        fencingDesc = sb.toString();
    }

    public void drawPolygon(List<LatLng> lngLatList) {
        // Clearing also removes the centre marker, so callers add the marker afterwards.
        map.clear();
        PolygonOptions polygonOptions = new PolygonOptions().addAll(lngLatList).strokeWidth(2f)
                .strokeColor(getResources().getColor(R.color.safe_overlay_bg))
                .fillColor(getResources().getColor(R.color.circle_fill_color));
        map.addPolygon(polygonOptions);

        StringBuilder sb = new StringBuilder();
        for(LatLng latLng:lngLatList){
            // Uses the same truncated microdegree form as the circle, one pair per corner. For
            // example, 30.504505, 114.240991 becomes "30504505,114240991".
            sb.append((int)(latLng.latitude*1E6)).append(",").append((int)(latLng.longitude*1E6))
                    .append(";");
        }
        sb.deleteCharAt(sb.length()-1);
        fencingDesc = sb.toString();
    }

    @Override
    public void onSwitchResult(boolean flag) {
        // The flag decides whether a later failed terminal lookup falls back to the phone's
        // position.
        locatePending = flag;
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    /**
     * Receives the reverse-geocoded address from FetchAddressIntentService on the handler given in
     * fetchAddress.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Result code 0 sets the address from "RESULT_DATA_KEY". Any other code leaves the
            // previous text in place, such as the loading message.
            if (resultCode == 0) {
                addressTextView.setText(resultData
                        .getString("RESULT_DATA_KEY"));
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Marks the client down and reconnects at once; a parked address lookup is then replayed
        // by onConnected.
        connected = false;
        apiClient.connect();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 增加中心标注
     */
    public void addCenterMarker(LatLng centerLatLng) {
        // Anchor 0.5, 0.5 centres the icon on the point instead of pinning its bottom edge there.
        MarkerOptions options = new MarkerOptions().position(centerLatLng).icon(centerIcon)
                .anchor(0.5f, 0.5f);
        map.addMarker(options);
    }

    /**
     * Circle counterpart of showRectInfo: a single diameter line and the same placement. Nothing
     * changes if the projection fails.
     */
    public void showRadiusInfo(LatLng centerLatLng, int diameterMeters) {
        Point point = null;
        try {
            point = map.getProjection().toScreenLocation(centerLatLng);
        } catch (Exception e) {
        }
        if (point != null) {
            radiusMessage.setText(diameterLabel + diameterMeters + meterUnit);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindow.getLayoutParams();
            // Centred horizontally on the point with its bottom edge on it. Point (300, 500) and a
            // 160 by 60 window give margins 220 and 440.
            params.leftMargin = point.x - infoWindow.getWidth() / 2;
            params.topMargin = point.y - infoWindow.getHeight();
            infoWindow.setLayoutParams(params);
            if (infoWindow.getVisibility() == View.INVISIBLE) {
                infoWindow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                finish();
                break;
            case R.id.title_bar_right_iv:
                // In view mode the first press only turns editing on and returns. After that, or
                // when intentType is not 2, it opens SearchActivity at the camera target with
                // request code 100.
                if (intentType == 2) {// 编辑
                    if (!editEnabled) {// 没有开启编辑 开始编辑
                        editEnabled = true;
                        titleRightImage.setVisibility(View.INVISIBLE);
                        changeLocationLayout.setVisibility(View.VISIBLE);
                        lookTypeLayout.setVisibility(View.GONE);
                        editTypeLayout.setVisibility(View.VISIBLE);
                        changeLayout.setVisibility(View.VISIBLE);
                        titleView.setText(activity.getString(R.string.fenciedit));
                        return;
                    }
                }
                Intent intent = new Intent(activity, SearchActivity.class);
                LatLng latLng = map.getCameraPosition().target;
                intent.putExtra("lat", latLng.latitude);
                intent.putExtra("lng", latLng.longitude);
                // A default fence passes its name as the search keyword.
                if (defaultFencing) {
                    intent.putExtra("keyword", fencingName);
                }
                startActivityForResult(intent, 100);
                break;
            case R.id.map_uisettings_btn:
                showMapTypeDialog();
                break;
            case R.id.changeImage://图形切换
                // Toggles between circle (fencingType 1, shapeType 0) and square (fencingType 2,
                // shapeType 1) at the current seek-bar size, so a 1200 m circle becomes a 1200 m
                // square.
                if (fencingType == 1) {// 当前是圆形
                    fencingType = 2;
                    changeImage.setBackgroundResource(R.drawable.change1);
                    selectImage.setVisibility(View.VISIBLE);
                    shapeType = 1;
                    drawSquareFence(centerLatLng, sizeSeekBar.getProgress() * 10 + 500, true);
                } else {// 当前是正方形
                    fencingType = 1;
                    changeImage.setBackgroundResource(R.drawable.change2);
                    // Returning to a circle hides the rectangle mode buttons and resets them to
                    // unselected.
                    selectImage.setVisibility(View.INVISIBLE);
                    selectImage.setBackgroundResource(R.drawable.safe_more);
                    rectLayoutShown = false;
                    changeRectLayout.setVisibility(View.GONE);
                    updateCircleFence(centerLatLng, sizeSeekBar.getProgress() * 10 + 500);
                    shapeType = 0;
                    rectImage1.setBackgroundResource(R.drawable.rectimage1);
                    rectImage2.setBackgroundResource(R.drawable.rectimage2);
                    rectImage3.setBackgroundResource(R.drawable.rectimage3);
                }
                break;
            case R.id.selectImage://显示矩形图形编辑列表
                // Only toggles visibility of the mode buttons; the fence is not redrawn here.
                if (rectLayoutShown) {
                    selectImage.setBackgroundResource(R.drawable.safe_more);
                    rectLayoutShown = false;
                    changeRectLayout.setVisibility(View.GONE);
                } else {
                    selectImage.setBackgroundResource(R.drawable.safe_more_selected);
                    rectLayoutShown = true;
                    changeRectLayout.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.shrinkImage://缩小
                // Each press moves 5 progress units, or 50 m, clamped to 0..150. setProgress
                // redraws through the seek-bar listener.
                int progress = sizeSeekBar.getProgress() - 5;
                if (progress < 0)
                    progress = 0;
                sizeSeekBar.setProgress(progress);
                break;
            case R.id.enlargeImage://放大
                int largerProgress = sizeSeekBar.getProgress() + 5;
                if (largerProgress > 150)
                    largerProgress = 150;
                sizeSeekBar.setProgress(largerProgress);
                break;
            case R.id.rectImage1:
                // Square mode moves the seek bar to the longer stored side; a 1400 by 900
                // rectangle gives progress 90.
                shapeType = 1;
                rectImage1.setBackgroundResource(R.drawable.rectimage1_selected);
                rectImage2.setBackgroundResource(R.drawable.rectimage2);
                rectImage3.setBackgroundResource(R.drawable.rectimage3);
                if (widthMeters > heightMeters) {
                    sizeSeekBar.setProgress(radiusToProgress((int) widthMeters));
                } else {
                    sizeSeekBar.setProgress(radiusToProgress((int) heightMeters));
                }

                break;
            case R.id.rectImage2:
                // Width mode: later seek changes resize only the width and keep the stored height.
                shapeType = 2;
                rectImage1.setBackgroundResource(R.drawable.rectimage1);
                rectImage2.setBackgroundResource(R.drawable.rectimage2_selected);
                rectImage3.setBackgroundResource(R.drawable.rectimage3);
                // Rectangle width mode starts the seek bar from the current width.
                sizeSeekBar.setProgress(radiusToProgress((int) widthMeters));
                break;
            case R.id.rectImage3:
                // Height mode: later seek changes resize only the height and keep the stored
                // width.
                shapeType = 3;
                rectImage1.setBackgroundResource(R.drawable.rectimage1);
                rectImage2.setBackgroundResource(R.drawable.rectimage2);
                rectImage3.setBackgroundResource(R.drawable.rectimage3_selected);
                // Rectangle height mode starts the seek bar from the current height.
                sizeSeekBar.setProgress(radiusToProgress((int) heightMeters));
                break;
            case R.id.safezoom_lookinfo_image://查看信息
                // Opens the commit screen with intentype 1 and the fence as currently drawn, which
                // may differ from the one received.
                Intent safeCommitIntent = new Intent(activity, SafeCommitActivity.class);
                safeCommitIntent.putExtra("intentype", 1);
                safeCommitIntent.putExtra("terminalid", terminalId);
                safeCommitIntent.putExtra("fencingid", fencingId);
                safeCommitIntent.putExtra("fencingdesc", fencingDesc);
                safeCommitIntent.putExtra("fencingtype", fencingType);
                safeCommitIntent.putExtra("fencingname", fencingName);
                safeCommitIntent.putExtra("notice", notice);
                startActivity(safeCommitIntent);
                break;
            case R.id.safezoom_setting_image://设置
                // Opens the same screen with intentype 2, the add and default flags, and maptype
                // 1. Its result comes back under request code 10087.
                safeCommitIntent = new Intent(activity, SafeCommitActivity.class);
                safeCommitIntent.putExtra("isAdd", intentType == 1);
                safeCommitIntent.putExtra("intentype", 2);
                safeCommitIntent.putExtra("terminalid", terminalId);
                safeCommitIntent.putExtra("fencingid", fencingId);
                safeCommitIntent.putExtra("fencingdesc", fencingDesc);
                safeCommitIntent.putExtra("fencingtype", fencingType);
                safeCommitIntent.putExtra("fencingname", fencingName);
                safeCommitIntent.putExtra("notice", notice);
                safeCommitIntent.putExtra("isDefaultFencing", defaultFencing);
                safeCommitIntent.putExtra("maptype", 1);
                startActivityForResult(safeCommitIntent, 10087);
                break;
            case R.id.honey_location_layout://蜜蜂定位
                // Asks again for the terminal's position. A failed answer falls back to the phone
                // only while locatePending is still true.
                requestLocation(new LocationParams(GlobalState.userKey, terminalId));
                break;
            case R.id.phone_location_layout://手机定位
                // Shows the loading text first. If the client is disconnected, no fix is requested
                // and that text stays.
                addressTextView.setText(loadingAddressMsg);
                requestPhoneLocation();
                break;
        }
    }
}
