/*
 * Shows, adds or edits a circular or rectangular zone around a map point for one terminal on a
 * Baidu map, and keeps a text encoding of that zone in fencingDesc. onCreate reads the zone and
 * mode from the launching intent. initViews then decodes any stored zone, sets up the seek bar and
 * map listeners, and waits for the map to load before the first drawing. After that, map taps,
 * location results, the seek bar and the shape buttons all update the shared center, shapeMode and
 * size fields and lead into the draw methods. Those methods clear the map, add the shape and a
 * center marker, refresh the size label and rewrite fencingDesc, which the info and settings
 * buttons pass to SafeCommitActivity.
 */
package com.selravan.kidsys.extra.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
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
import com.baidu.mapapi.utils.DistanceUtil;
import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.SafeCommitActivity;
import com.selravan.kidsys.activity.SearchActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.MapUtils;
import com.selravan.kidsys.extra.MarkerIconCache;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.dialog.MapSettingsDialog;
import com.selravan.kidsys.extra.net.LocationParams;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.parser.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, map-tap and reverse-geocode listener, so one instance receives all UI and
 * search callbacks.
 */
public class DefaultViewController extends SafetyEditViewController implements View.OnClickListener, BaiduMap.OnMapClickListener, OnGetGeoCoderResultListener {

    /**
     * Binds to the activity_safety_edit layout through the superclass; every findViewById call in
     * initViews depends on that layout.
     */
    public DefaultViewController(Activity activity) {
        super(activity, R.layout.activity_safety_edit);
    }

    /**
     * Selected state marks which locator produced the current center; both are cleared whenever
     * the user picks a point by hand.
     */
    private LinearLayout honeyLocationLayout;
    private LinearLayout phoneLocationLayout;
    /**
     * Range 0 to 150; its progress is the one size value that every shape mode reads.
     */
    private SeekBar radiusSeekBar;
    private TextView titleView;
    private TextView addressText;
    private RelativeLayout lookTypeLayout;
    private RelativeLayout editTypeLayout;
    private LinearLayout changeLocationLayout;

    private ImageView changeImage;
    private ImageView selectImage;

    private GeoCoder geoCoder;
    private BaiduMap baiduMap;
    private RelativeLayout changeLayout;
    private ImageView titleRightImage;

    private String fencingId;
    /**
     * Current zone in millionths of a degree, as "lat,lng,radius" for a circle or
     * "lat,lng;lat,lng;..." for a polygon; every draw method rewrites it, so it follows the last
     * shape drawn.
     */
    private String fencingDesc;
    private String fencingName;
    /**
     * 1 means a circle; any other value is treated as a polygon, and the shape toggle switches
     * between 1 and 2.
     */
    private int fencingType;
    /**
     * 1 opens the screen in add mode with editing already on; any other value opens a read-only
     * view that the right title button turns into edit mode.
     */
    private int intentType;
    private String terminalId;
    private int notice;
    /**
     * Center of the zone; the draw methods, the reverse geocode and the label placement all read
     * it, so it must be set before the map finishes loading.
     */
    private LatLng center;

    /**
     * Map taps move the zone only while this is true.
     */
    private boolean editing;
    /**
     * True while the first terminal location of add mode is pending; a failed result then falls
     * back to phone location once instead of showing a toast.
     */
    private boolean awaitingLocation;
    /**
     * Tracks whether the rectangle-variant panel is showing, so the select button can toggle it.
     */
    private boolean selectPanelOpen;
    /**
     * When true, the zone name is passed to the address search as its keyword.
     */
    private boolean defaultFencing;

    private ImageView rectImage1;
    private ImageView rectImage2;
    private ImageView rectImage3;
    /**
     * 0 is a circle, 1 a square or stored polygon, 2 a rectangle whose width follows the seek bar,
     * and 3 one whose height follows it; the seek bar, map taps and location updates all dispatch
     * on it.
     */
    private int shapeMode;
    private LinearLayout changeRectLayout;

    /**
     * Last rectangle sides in metres. Modes 2 and 3 change one side and keep the other, so both
     * are set first by drawSquare or drawBoundary.
     */
    private double rectWidth;
    private double rectHeight;

    /**
     * Size of a stored polygon, rounded to 10 m and capped at 2000 m, used for its first label and
     * seek bar position.
     */
    private double boundWidth;
    private double boundHeight;

    /**
     * Corners of a stored polygon as decoded in initViews; they are drawn once, when the map
     * loads.
     */
    private List<LatLng> boundaryPoints = new ArrayList<>();

    private View uiSettingsButton;

    /**
     * Floating size label over the map; its margins are recomputed so it stays just above the
     * center point.
     */
    private View infoWindowView;
    private TextView radiusMessageText;

    private TerminalConfigResult terminalConfig;
    private MapView mapView;
    /**
     * Guards the map-loaded callback so the initial shape is drawn only once and never after
     * onDestroy.
     */
    private boolean mapInitialized;
    private boolean destroyed;
    private int mapType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Missing extras fall back to a circle zone in view mode with notice 3 and map type 0.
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
        initViews();
    }

    private void initViews() {
        // 半径信息提示视图
        infoWindowView = View.inflate(activity, R.layout.layout_radius_message, null);
        radiusMessageText = (TextView) infoWindowView.findViewById(R.id.radius_message);
        ViewGroup mapContainer = (ViewGroup) findViewById(R.id.infowindow_contener);
        // The label positioning code casts this view's layout params to
        // RelativeLayout.LayoutParams, so the container must be a RelativeLayout.
        mapContainer.addView(infoWindowView);

        // 初始化控件，设置监听事件
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        titleRightImage = (ImageView) findViewById(R.id.title_bar_right_iv);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_bar_title_tv);
        // Tapping the title closes the screen, the same as the left title button.
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DefaultViewController.this.finish();
            }
        });

        ImageView iconIv = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        iconIv.setVisibility(View.VISIBLE);
        Bitmap iconBitmap = TerminalIcons.loadIcon(activity,
                TerminalUtils.userTerminalIdOf(terminalId),
                TerminalUtils.terminalGender(terminalId));
        iconIv.setImageBitmap(iconBitmap);

        TextView nameTv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        nameTv.setVisibility(View.VISIBLE);
        String terminalName = TerminalUtils.terminalName(terminalId);
        nameTv.setText(terminalName);

        honeyLocationLayout = (LinearLayout) findViewById(R.id.honey_location_layout);
        honeyLocationLayout.setOnClickListener(this);
        phoneLocationLayout = (LinearLayout) findViewById(R.id.phone_location_layout);
        phoneLocationLayout.setOnClickListener(this);

        changeLocationLayout = (LinearLayout) findViewById(R.id.safezoom_changelocation_layout);

        lookTypeLayout = (RelativeLayout) findViewById(R.id.safezoom_looktype_layout);
        editTypeLayout = (RelativeLayout) findViewById(R.id.safezoom_edittype_layout);
        changeLayout = (RelativeLayout) findViewById(R.id.changeLayout);

        radiusSeekBar = (SeekBar) findViewById(R.id.safety_seekbar);

        addressText = (TextView) findViewById(R.id.safezoom_address_textview);

        // 设置事件
        findViewById(R.id.safezoom_lookinfo_image).setOnClickListener(this);
        findViewById(R.id.safezoom_setting_image).setOnClickListener(this);

        // 设置围栏名称的初始文字
        TextView typeTextView = (TextView) findViewById(R.id.safezoom_looktype_textview);
        typeTextView.setText(fencingName);
        // 编辑围栏要操作的文字
        TextView editTextView = (TextView) findViewById(R.id.safezoom_edittype_textview);
        editTextView.setText(activity.getString(R.string.fencing_help));

        changeImage = (ImageView) findViewById(R.id.changeImage);
        changeImage.setOnClickListener(this);
        selectImage = (ImageView) findViewById(R.id.selectImage);
        findViewById(R.id.shrinkImage).setOnClickListener(this);
        findViewById(R.id.enlargeImage).setOnClickListener(this);
        selectImage.setOnClickListener(this);
        changeRectLayout = (LinearLayout) findViewById(R.id.changeRectLayout);
        rectImage1 = (ImageView) findViewById(R.id.rectImage1);
        rectImage1.setOnClickListener(this);
        rectImage2 = (ImageView) findViewById(R.id.rectImage2);
        rectImage2.setOnClickListener(this);
        rectImage3 = (ImageView) findViewById(R.id.rectImage3);
        rectImage3.setOnClickListener(this);
        // 百度地图初始化
        mapView = (MapView) findViewById(R.id.safety_editbmapView);
        // Removes the map view's children at index 3 and then 2; removing the higher index first
        // keeps index 2 pointing at the same child as before.
        mapView.removeViewAt(3);
        mapView.removeViewAt(2);
        baiduMap = mapView.getMap();//得到百度地图实例
        MapUtils.applyBaiduMapSettings(activity, baiduMap);

        // Seek bar position for a new zone: 50 gives 50 * 10 + 500 = 1000 m.
        int progress = 50;
        //添加
        if (intentType == 1) {
            editing = true;
            awaitingLocation = true;
            //默认选中蜜蜜定位
            honeyLocationLayout.setSelected(true);

            // 用户最后一次查看的地图中心
            String latStr = ConfigPrefs.getString(activity, "lat" + GlobalState.userId, null);
            String lngStr = ConfigPrefs.getString(activity, "lng" + GlobalState.userId, null);
            if (latStr != null && lngStr != null) {
                try {
                    center = new LatLng(Double.parseDouble(latStr),
                            Double.parseDouble(lngStr));
                } catch (Exception e) {
                    // ignore
                }
            }
            // 默认地图中心
            if (center == null) {
                // Fallback center for add mode when no saved center can be read.
                center = new LatLng(39.915184, 116.403891);
            }

            // Add mode starts in the same edit layout and search icon that the right title button
            // sets when view mode switches to editing.
            titleRightImage.setBackgroundResource(R.drawable.select_search);
            changeLocationLayout.setVisibility(View.VISIBLE);
            lookTypeLayout.setVisibility(View.GONE);
            editTypeLayout.setVisibility(View.VISIBLE);
            changeLayout.setVisibility(View.VISIBLE);
            titleView.setText(activity.getString(R.string.add));
        } else {
            titleView.setText(activity.getString(R.string.check));
            titleRightImage.setBackgroundResource(R.drawable.select_safety_edit);
            // View mode hides the shape controls until editing starts.
            changeLayout.setVisibility(View.INVISIBLE);
            if (fencingType == 1) {
                changeImage.setBackgroundResource(R.drawable.change2);
                // Circle decode from "lat,lng,radius" in millionths and metres: a stored radius of
                // 500 becomes diameter 1000 and progress (1000 - 500) / 10 = 50.
                String[] itemArray = fencingDesc.split(",");
                if (itemArray.length > 0) {
                    double lat = Double.valueOf(itemArray[0]) / 1E6;
                    double lng = Double.valueOf(itemArray[1]) / 1E6;
                    int diameter = Integer.valueOf(itemArray[2]) * 2;
                    progress = progressFromRadius(diameter);
                    center = new LatLng(lat, lng);
                }
            } else {
                changeImage.setBackgroundResource(R.drawable.change1);
                // A polygon is stored as "lat,lng;lat,lng;..." in millionths of a degree. The draw
                // methods write the points top-left, top-right, bottom-right, bottom-left, and
                // SafetyActivity rotates them so that top-right comes first. The indexes 0 to 2
                // used below depend on that order and on there being at least three points.
                String[] boundaryArray = fencingDesc.split(";");
                for (String aBoundaryArray : boundaryArray) {
                    String[] pointArray = aBoundaryArray.split(",");
                    double lat = Double.parseDouble(pointArray[0]) / 1E6;
                    double lng = Double.parseDouble(pointArray[1]) / 1E6;
                    boundaryPoints.add(new LatLng(lat, lng));
                }
                // Worked example: with point 1 at longitude 116.010 and point 2 at 116.000, the
                // center longitude is (0.010 / 2) + 116.000 = 116.005; latitude is halved the same
                // way between points 0 and 1.
                double centerLng = (boundaryPoints.get(1).longitude -
                        boundaryPoints.get(2).longitude) / 2 + boundaryPoints.get(2).longitude;
                double centerLat = (boundaryPoints.get(0).latitude -
                        boundaryPoints.get(1).latitude) / 2 + boundaryPoints.get(1).latitude;
                center = new LatLng(centerLat, centerLng);
                // Sides are rounded to the nearest 10 m, so a 1234 m distance gives (int)(123.4 +
                // 0.5) * 10 = 1230; anything above 2000 is capped at the seek bar's largest size.
                boundWidth = ((int) (DistanceUtil.getDistance(boundaryPoints.get(1), boundaryPoints.get(2)) / 10 + 0.5)) * 10;
                boundHeight = ((int) (DistanceUtil.getDistance(boundaryPoints.get(1), boundaryPoints.get(0)) / 10 + 0.5)) * 10;
                boundWidth = boundWidth > 2000.0 ? 2000.0 : boundWidth;
                boundHeight = boundHeight > 2000.0 ? 2000.0 : boundHeight;
                // The longer side sets the seek bar, because square mode uses one size for both
                // sides.
                double radius = boundWidth > boundHeight ? boundWidth : boundHeight;
                progress = progressFromRadius((int) radius);
            }
        }
        // Zoom 15 centers on the zone now; the shape itself waits for the map-loaded callback.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(center, 15));
        baiduMap.setOnMapClickListener(this);

        // 自定义SeekBar的最大值为150，最小值为0，即最大为(150 * 10 + 500) m，最小为500m

        // 设置当前进度
        radiusSeekBar.setMax(150);
        radiusSeekBar.setProgress(progress);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step adds 10 m to a 500 m floor, so progress 50 gives 1000 m. The rectangle
                // draws get true, so they only update the label text; the map status listener
                // keeps its position.
                if (shapeMode == 0) {
                    updateCircle(center, progress * 10 + 500);
                } else if (shapeMode == 1) {
                    drawSquare(center, progress * 10 + 500, true);
                } else if (shapeMode == 2) {
                    drawRectWithWidth(center, progress * 10 + 500, true);
                } else if (shapeMode == 3) {
                    drawRectWithHeight(center, progress * 10 + 500, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        // Fills the address line for the starting center; the result arrives in
        // onGetReverseGeoCodeResult.
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(center));

        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Drawing waits for a loaded map because label placement projects the center to
                // screen coordinates.
                if (mapInitialized || destroyed) return;
                drawInitialFence();
                mapInitialized = true;
            }
        });

        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // Projection can fail before the map is ready; the label then stays where it was.
                android.graphics.Point screenPoint = null;
                try {
                    screenPoint = baiduMap.getProjection().toScreenLocation(center);
                } catch (Exception e) {
                    //do nothing
                }
                if (screenPoint != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindowView.getLayoutParams();
                    // Centers the label horizontally on the point and puts its bottom edge on it.
                    params.leftMargin = screenPoint.x - infoWindowView.getWidth() / 2;
                    params.topMargin = screenPoint.y - infoWindowView.getHeight();
                    infoWindowView.setLayoutParams(params);
                }
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
            }
        });
        uiSettingsButton = findViewById(R.id.map_uisettings_btn);
        uiSettingsButton.setOnClickListener(this);
    }

    /**
     * A stored polygon keeps its decoded corners instead of being redrawn as a square, and
     * shapeMode becomes 1, so later size changes redraw a square. In add mode the terminal's
     * location is also requested, and its result recenters the zone.
     */
    private void drawInitialFence() {
        if (fencingType == 1) {
            drawCircle(center, 500 + (radiusSeekBar.getProgress()) * 10);
        } else {
            shapeMode = 1;
            drawBoundary(center, boundaryPoints, boundWidth, boundHeight);
        }
        if (intentType == 1) {
            requestLocation(new LocationParams(GlobalState.userKey, terminalId));
        }
    }

    /**
     * Inverse of progress * 10 + 500. The division is done on ints before rounding, so 1005 and
     * 1009 both give 50; values below 500 give negative results.
     */
    public int progressFromRadius(int radius) {
        return Math.round((radius - 500) / 10);
    }

    private void showMapSettingsDialog() {
        // The cached map type string picks the preselected radio button; any other value, null
        // included, leaves 2D.
        String cachedMapType = CacheDao.queryAccountData(activity, GlobalState.userId);
        int checkedId = R.id.uisettings_2d_btn;
        if ("3D".equals(cachedMapType)) {
            checkedId = R.id.uisettings_3d_btn;
        } else if ("SATELLITE".equals(cachedMapType)) {
            checkedId = R.id.uisettings_satellite_btn;
        }
        // Places the dialog 48 dp below the top of the settings button.
        int offsetY = uiSettingsButton.getTop() + DensityUtil.dipToPx(activity, 48.0F);
        MapSettingsDialog dialog = new MapSettingsDialog(activity, checkedId,
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        String mapType = "2D";
                        switch (checkedId) {
                            case R.id.uisettings_3d_btn:
                                mapType = "3D";
                                break;
                            case R.id.uisettings_satellite_btn:
                                mapType = "SATELLITE";
                                break;
                        }
                        // The choice is saved per user before it is applied, so the same type is
                        // preselected next time.
                        CacheDao.saveAccount(activity, GlobalState.userId, mapType);
                        MapUtils.applyBaiduMapType(mapType, baiduMap);
                    }
                }, offsetY);
        dialog.show();
    }

    private void locateByPhone() {
    }

    @Override
    public void onResume() {
        // Forwarded so the MapView follows the host's lifecycle.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        // Set before the map is destroyed, so a late map-loaded callback draws nothing.
        destroyed = true;
        mapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                finish();
                break;
            // In view mode the first tap switches to edit mode; later taps, and every tap in add
            // mode, open the address search at the current map center with request code 100.
            case R.id.title_bar_right_iv:
                //查询
                if (intentType == 2) {
                    //编辑
                    if (!editing) {
                        editing = true;
                        titleRightImage.setBackgroundResource(R.drawable.select_search);
                        changeLocationLayout.setVisibility(View.VISIBLE);
                        lookTypeLayout.setVisibility(View.GONE);
                        editTypeLayout.setVisibility(View.VISIBLE);
                        changeLayout.setVisibility(View.VISIBLE);
                        titleView.setText(activity.getString(R.string.fenciedit));
                    } else {
                        //搜索地址
                        Intent intent = new Intent(activity, SearchActivity.class);
                        LatLng latLng = baiduMap.getMapStatus().target;
                        intent.putExtra("lat", latLng.latitude);
                        intent.putExtra("lng", latLng.longitude);
                        if (defaultFencing) {
                            intent.putExtra("keyword", fencingName);
                        }
                        startActivityForResult(intent, 100);
                    }
                } else {
                    //新增
                    //搜索地址
                    Intent intent = new Intent(activity, SearchActivity.class);
                    LatLng latLng = baiduMap.getMapStatus().target;
                    intent.putExtra("lat", latLng.latitude);
                    intent.putExtra("lng", latLng.longitude);
                    if (defaultFencing) {
                        intent.putExtra("keyword", fencingName);
                    }
                    startActivityForResult(intent, 100);
                }
                break;
            // Toggles between circle and polygon. Switching to polygon starts with a square of the
            // current seek bar size; switching back hides the variant panel and resets its three
            // buttons to their unselected images.
            case R.id.changeImage:
                if (fencingType == 1) {
                    fencingType = 2;
                    changeImage.setBackgroundResource(R.drawable.change1);
                    selectImage.setVisibility(View.VISIBLE);
                    shapeMode = 1;
                    drawSquare(center, radiusSeekBar.getProgress() * 10 + 500, true);
                } else {
                    fencingType = 1;
                    changeImage.setBackgroundResource(R.drawable.change2);
                    selectImage.setVisibility(View.INVISIBLE);
                    selectImage.setBackgroundResource(R.drawable.safe_more);
                    selectPanelOpen = false;
                    changeRectLayout.setVisibility(View.GONE);
                    drawCircle(center, radiusSeekBar.getProgress() * 10 + 500);
                    shapeMode = 0;
                    rectImage1.setBackgroundResource(R.drawable.rectimage1);
                    rectImage2.setBackgroundResource(R.drawable.rectimage2);
                    rectImage3.setBackgroundResource(R.drawable.rectimage3);
                }
                break;
            case R.id.selectImage:
                if (selectPanelOpen) {
                    selectImage.setBackgroundResource(R.drawable.safe_more);
                    selectPanelOpen = false;
                    changeRectLayout.setVisibility(View.GONE);
                } else {
                    selectImage.setBackgroundResource(R.drawable.safe_more_selected);
                    selectPanelOpen = true;
                    changeRectLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.shrinkImage:
                //缩小
                int smallerProgress = radiusSeekBar.getProgress() - 5;
                smallerProgress = smallerProgress >= 0 ? smallerProgress : 0;
                radiusSeekBar.setProgress(smallerProgress);
                break;
            case R.id.enlargeImage:
                //放大
                int largerProgress = radiusSeekBar.getProgress() + 5;
                largerProgress = largerProgress <= 150 ? largerProgress : 150;
                radiusSeekBar.setProgress(largerProgress);
                break;
            // Square mode takes the longer current side, so switching from a 1500 by 800 rectangle
            // gives a 1500 m square once the seek bar listener redraws.
            case R.id.rectImage1:
                shapeMode = 1;
                rectImage1.setBackgroundResource(R.drawable.rectimage1_selected);
                rectImage2.setBackgroundResource(R.drawable.rectimage2);
                rectImage3.setBackgroundResource(R.drawable.rectimage3);
                if (rectWidth > rectHeight) {
                    radiusSeekBar.setProgress(progressFromRadius((int) rectWidth));
                } else {
                    radiusSeekBar.setProgress(progressFromRadius((int) rectHeight));
                }
                break;
            // Width mode moves the seek bar to the current width; the height stays fixed.
            case R.id.rectImage2:
                shapeMode = 2;
                rectImage1.setBackgroundResource(R.drawable.rectimage1);
                rectImage2.setBackgroundResource(R.drawable.rectimage2_selected);
                rectImage3.setBackgroundResource(R.drawable.rectimage3);
                radiusSeekBar.setProgress(progressFromRadius((int) rectWidth));
                break;
            // Height mode moves the seek bar to the current height; the width stays fixed.
            case R.id.rectImage3:
                shapeMode = 3;
                rectImage1.setBackgroundResource(R.drawable.rectimage1);
                rectImage2.setBackgroundResource(R.drawable.rectimage2);
                rectImage3.setBackgroundResource(R.drawable.rectimage3_selected);
                radiusSeekBar.setProgress(progressFromRadius((int) rectHeight));
                break;
            // Opens the zone details read-only (intentype 1) with the zone as currently encoded.
            case R.id.safezoom_lookinfo_image:

                Intent lookupIntent = new Intent(activity, SafeCommitActivity.class);
                lookupIntent.putExtra("intentype", 1);
                lookupIntent.putExtra("terminalid", terminalId);
                lookupIntent.putExtra("fencingid", fencingId);
                lookupIntent.putExtra("fencingdesc", fencingDesc);
                lookupIntent.putExtra("fencingtype", fencingType);
                lookupIntent.putExtra("fencingname", fencingName);
                lookupIntent.putExtra("notice", notice);
                startActivity(lookupIntent);
                break;
            // Opens the zone editor (intentype 2) with the zone exactly as drawn now, expecting a
            // result with request code 10087.
            case R.id.safezoom_setting_image:

                Intent editIntent = new Intent(activity, SafeCommitActivity.class);
                editIntent.putExtra("isAdd", intentType == 1);
                editIntent.putExtra("intentype", 2);
                editIntent.putExtra("terminalid", terminalId);
                editIntent.putExtra("fencingid", fencingId);
                editIntent.putExtra("fencingdesc", fencingDesc);
                editIntent.putExtra("fencingtype", fencingType);
                editIntent.putExtra("fencingname", fencingName);
                editIntent.putExtra("notice", notice);
                editIntent.putExtra("isDefaultFencing", defaultFencing);
                editIntent.putExtra("maptype", 0);
                startActivityForResult(editIntent, 10087);
                break;
            case R.id.honey_location_layout:
                // The answer to this request arrives in onLocationResult.
                requestLocation(new LocationParams(GlobalState.userKey, terminalId));
                break;
            case R.id.phone_location_layout:
                // Shows the loading text before the phone lookup starts.
                addressText.setText(loadingAddressMsg);
                locateByPhone();
                break;
            case R.id.map_uisettings_btn:
                showMapSettingsDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        //do nothing
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // Only a successful result replaces the address; on failure the loading text stays shown.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR &&
                addressText != null) {
            addressText.setText(result.getAddress());
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Outside edit mode taps are ignored. Clearing both locator highlights marks the center as
        // picked by hand.
        if (editing) {
            honeyLocationLayout.setSelected(false);
            phoneLocationLayout.setSelected(false);
            moveToLocation(latLng.latitude, latLng.longitude, loadingAddressMsg);
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        }
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
    }

    @Override
    public void onLocationResult(LocationResult result) {

        // A zero latitude or longitude counts as no fix. During the first add-mode request this
        // falls back to phone location once; later failures show a toast.
        if (result == null || result.baidulat == 0 || result.baidulng == 0) {
            if (awaitingLocation) {
                awaitingLocation = false;
                locateByPhone();
            } else {
                ToastUtil.showShort(activity, openWatchMsg);
            }
        } else {
            honeyLocationLayout.setSelected(true);
            phoneLocationLayout.setSelected(false);
            // Coordinates arrive in millionths of a degree, the same scale as the encoded zone.
            double lat = result.baidulat / 1E6;
            double lng = result.baidulng / 1E6;
            moveToLocation(lat, lng, loadingAddressMsg);
            ToastUtil.showShort(activity, watchLocationSuccessMsg);
            // center was just updated by moveToLocation, so the reverse geocode uses the new
            // point.
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(center));
        }
    }

    @Override
    public void onLocationChanged(double lat, double lng) {
        honeyLocationLayout.setSelected(false);
        phoneLocationLayout.setSelected(false);
        center = new LatLng(lat, lng);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(center));
        addressText.setText(loadingAddressMsg);
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(center));
        if (shapeMode == 0) {
            drawCircle(center, radiusSeekBar.getProgress() * 10 + 500);
        } else if (shapeMode == 1) {
            drawSquare(center, radiusSeekBar.getProgress() * 10 + 500, false);
        } else if (shapeMode == 2) {
            drawRectWithWidth(center, radiusSeekBar.getProgress() * 10 + 500, false);
        } else if (shapeMode == 3) {
            drawRectWithHeight(center, radiusSeekBar.getProgress() * 10 + 500, false);
        }
    }

    /**
     * Recenters at zoom 15 and redraws the current mode at the seek bar size; it starts no reverse
     * geocode, so callers do that themselves.
     */
    private void moveToLocation(double lat, double lng, String address) {
        center = new LatLng(lat, lng);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(center, 15));
        addressText.setText(address);
        if (shapeMode == 0) {
            drawCircle(center, radiusSeekBar.getProgress() * 10 + 500);
        } else if (shapeMode == 1) {
            drawSquare(center, radiusSeekBar.getProgress() * 10 + 500, false);
        } else if (shapeMode == 2) {
            drawRectWithWidth(center, radiusSeekBar.getProgress() * 10 + 500, false);
        } else if (shapeMode == 3) {
            drawRectWithHeight(center, radiusSeekBar.getProgress() * 10 + 500, false);
        }
    }

    /**
     * The diameter parameter is the displayed size, so the overlay uses half of it. This variant
     * only refreshes the label text and leaves its position to the map status listener. The seek
     * bar calls it while dragging.
     */
    private void updateCircle(LatLng latLng, int diameter) {
        baiduMap.clear();
        CircleOptions circle = new CircleOptions().fillColor(getResources()
                .getColor(R.color.circle_fill_color))
                .center(latLng)
                .stroke(new Stroke(2, getResources().getColor(R.color.safe_overlay_bg)))
                .radius(diameter / 2);
        baiduMap.addOverlay(circle);

        addCenterMarker(latLng);
        // refresh radius
        radiusMessageText.setText(diameterLabel + diameter + meterUnit);

        // Encoded as "lat,lng,radius": a 1000 m diameter at 22.5, 114.0 becomes
        // "22500000,114000000,500"; the int cast drops any fraction of a millionth.
        StringBuilder builder = new StringBuilder();
        builder.append((int) (latLng.latitude * 1e6)).append(",")
                .append((int) (latLng.longitude * 1e6)).append(",")
                .append(diameter / 2);
        fencingDesc = builder.toString();
    }

    /**
     * 圆形围栏
     *
     * @param latLng
     * @param diameter
     */
    public void drawCircle(LatLng latLng, int diameter) {
        // Clearing first removes the previous shape and marker, so only one zone is on the map at
        // a time.
        baiduMap.clear();
        CircleOptions circle = new CircleOptions().fillColor(getResources()
                .getColor(R.color.circle_fill_color))
                .center(latLng)
                .stroke(new Stroke(2, getResources().getColor(R.color.safe_overlay_bg)))
                .radius(diameter / 2);
        baiduMap.addOverlay(circle);

        addCenterMarker(latLng);
        // Unlike updateCircle, this also moves the label onto the new center.
        showCircleLabel(latLng, diameter);

        StringBuilder builder = new StringBuilder();
        builder.append((int) (latLng.latitude * 1e6)).append(",")
                .append((int) (latLng.longitude * 1e6)).append(",")
                .append(diameter / 2);
        fencingDesc = builder.toString();
    }

    /**
     * Does nothing, not even the text update, while the center cannot be projected; the label
     * becomes visible on first successful use.
     */
    public void showCircleLabel(LatLng latLng, int diameter) {
        android.graphics.Point screenPoint = null;
        try {
            screenPoint = baiduMap.getProjection().toScreenLocation(latLng);
        } catch (Exception e) {
            //do nothing
        }
        if (screenPoint != null) {
            radiusMessageText.setText(diameterLabel + diameter + meterUnit);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindowView.getLayoutParams();
            params.leftMargin = screenPoint.x - infoWindowView.getWidth() / 2;
            params.topMargin = screenPoint.y - infoWindowView.getHeight();
            infoWindowView.setLayoutParams(params);
            if (infoWindowView.getVisibility() == View.INVISIBLE) {
                infoWindowView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 正方形围栏
     *
     * @param latLng
     * @param side
     */
    public void drawSquare(LatLng latLng, int side, boolean flag) {
        // Both sides are set so that the width and height modes later start from this square.
        rectWidth = rectHeight = side;
        double lat = latLng.latitude;
        double lng = latLng.longitude;

        // Metres to degrees use about 111 km per degree of latitude and 111 km times cos(latitude)
        // per degree of longitude; at latitude 60 a 1000 m side gives a half height of 500 /
        // 111000 ≈ 0.0045 and a half width of 500 / 55500 ≈ 0.009 degrees.
        double disHeight = rectHeight / 2.0 / 111000;
        double disWidth = rectWidth / 2.0
                / (111 * Math.cos(NetworkUtils.toRadians(lat)) * 1000);

        LatLng pt1 = new LatLng(lat + disHeight, lng - disWidth);
        LatLng pt2 = new LatLng(lat + disHeight, lng + disWidth);
        LatLng pt3 = new LatLng(lat - disHeight, lng + disWidth);
        LatLng pt4 = new LatLng(lat - disHeight, lng - disWidth);
        List<LatLng> points = new ArrayList<>();
        points.add(pt1);
        points.add(pt2);
        points.add(pt3);
        points.add(pt4);
        drawPolygon(points);

        addCenterMarker(latLng);

        // true sets only the text and leaves the position to the map status listener; false also
        // moves the label to the center.
        if (flag) {
            radiusMessageText.setText(lengthLabel + side + meterUnit + ",\n" +
                    widthLabel + side + meterUnit);
        } else {
            showRectLabel(latLng, side, side);
        }
    }

    /**
     * 长方形围栏
     *
     * @param latLng
     * @param width
     */
    public void drawRectWithWidth(LatLng latLng, int width, boolean flag) {
        // Only the width changes; the height kept from the previous square or rectangle is reused.
        rectWidth = width;
        double lat = latLng.latitude;
        double lng = latLng.longitude;

        double disHeight = rectHeight / 2.0 / 111000;
        double disWidth = rectWidth / 2.0
                / (111 * Math.cos(NetworkUtils.toRadians(lat)) * 1000);

        LatLng pt1 = new LatLng(lat + disHeight, lng - disWidth);
        LatLng pt2 = new LatLng(lat + disHeight, lng + disWidth);
        LatLng pt3 = new LatLng(lat - disHeight, lng + disWidth);
        LatLng pt4 = new LatLng(lat - disHeight, lng - disWidth);
        List<LatLng> points = new ArrayList<>();
        points.add(pt1);
        points.add(pt2);
        points.add(pt3);
        points.add(pt4);
        drawPolygon(points);

        addCenterMarker(latLng);

        int height = (int) rectHeight;
        if (flag) {
            radiusMessageText.setText(lengthLabel + width + meterUnit + ",\n" +
                    widthLabel + height + meterUnit);
        } else {
            showRectLabel(latLng, width, height);
        }
    }

    /**
     * 长方形围栏
     *
     * @param latLng
     * @param height
     */
    public void drawRectWithHeight(LatLng latLng, int height, boolean flag) {
        // Only the height changes; the width kept from the previous square or rectangle is reused.
        rectHeight = height;
        double lat = latLng.latitude;
        double lng = latLng.longitude;
        double disHeight = rectHeight / 2.0 / 111000;
        double disWidth = rectWidth / 2.0
                / (111 * Math.cos(NetworkUtils.toRadians(lat)) * 1000);

        LatLng pt1 = new LatLng(lat + disHeight, lng - disWidth);
        LatLng pt2 = new LatLng(lat + disHeight, lng + disWidth);
        LatLng pt3 = new LatLng(lat - disHeight, lng + disWidth);
        LatLng pt4 = new LatLng(lat - disHeight, lng - disWidth);

        List<LatLng> points = new ArrayList<>();
        points.add(pt1);
        points.add(pt2);
        points.add(pt3);
        points.add(pt4);
        drawPolygon(points);

        addCenterMarker(latLng);

        int width = (int) rectWidth;
        if (flag) {
            radiusMessageText.setText(lengthLabel + width + meterUnit + ",\n" +
                    widthLabel + height + meterUnit);
        } else {
            showRectLabel(latLng, width, height);
        }
    }

    public void drawPolygon(List<LatLng> points) {
        // Every draw replaces all overlays, so callers add the center marker afterwards.
        baiduMap.clear();
        PolygonOptions polygon = new PolygonOptions()
                .points(points)
                .stroke(new Stroke(2, getResources()
                        .getColor(R.color.safe_overlay_bg)))
                .fillColor(0x646495ED);
        baiduMap.addOverlay(polygon);

        // Encodes each corner as "lat,lng" joined by ';' and then drops the trailing separator, so
        // the list must hold at least one point.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            builder.append((int) (points.get(i).latitude * 1e6)).append(",")
                    .append((int) (points.get(i).longitude * 1e6)).append(";");
        }
        builder.deleteCharAt(builder.length() - 1);
        fencingDesc = builder.toString();
    }

    /**
     * 长方形围栏
     *
     * @param latLng
     * @param width
     * @param height
     */
    public void drawBoundary(LatLng latLng, List<LatLng> points, double width, double height) {
        // Draws the stored corners without recomputing them from the center, and records the sides
        // so later size changes start from them.
        baiduMap.clear();
        PolygonOptions polygon = new PolygonOptions()
                .points(points)
                .stroke(new Stroke(2, getResources()
                        .getColor(R.color.safe_overlay_bg)))
                .fillColor(getResources().getColor(R.color.circle_fill_color));
        baiduMap.addOverlay(polygon);

        addCenterMarker(latLng);
        showRectLabel(latLng, (int) width, (int) height);

        rectWidth = width;
        rectHeight = height;

        // Same "lat,lng;lat,lng" encoding as drawPolygon, and the same need for at least one
        // point.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            builder.append((int) (points.get(i).latitude * 1e6)).append(",")
                    .append((int) (points.get(i).longitude * 1e6)).append(";");
        }
        builder.deleteCharAt(builder.length() - 1);
        fencingDesc = builder.toString();
    }

    public void addCenterMarker(LatLng latLng) {
        // Anchored at the icon's middle so it sits on the center; it must be added after the map
        // is cleared, or the clear would remove it.
        MarkerOptions marker = new MarkerOptions().position(latLng)
                .icon(MarkerIconCache.safezoneCenterIcon()).anchor(0.5f, 0.5f);
        baiduMap.addOverlay(marker);
    }

    /**
     * Same placement and visibility rules as showCircleLabel, with length and width text.
     */
    public void showRectLabel(LatLng latLng, int width, int height) {
        android.graphics.Point screenPoint = null;
        try {
            screenPoint = baiduMap.getProjection().toScreenLocation(latLng);
        } catch (Exception e) {
            //do nothing
        }
        if (screenPoint != null) {
            radiusMessageText.setText(lengthLabel + width + meterUnit + ",\n" +
                    widthLabel + height + meterUnit);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindowView.getLayoutParams();
            params.leftMargin = screenPoint.x - infoWindowView.getWidth() / 2;
            params.topMargin = screenPoint.y - infoWindowView.getHeight();
            infoWindowView.setLayoutParams(params);
            if (infoWindowView.getVisibility() == View.INVISIBLE) {
                infoWindowView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSwitchResult(boolean flag) {
        // Lets the host decide whether the next failed location result falls back to phone
        // location.
        awaitingLocation = flag;
    }
}
