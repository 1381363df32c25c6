/*
 * Drives a Google Map for showing device positions and replaying a recorded track of points. Live
 * positions become markers. A hand-placed overlay info window shows their details, and addresses
 * arrive later from FetchAddressIntentService through ResultReceivers that run on the main-thread
 * handler. For playback, drawLocus links the LocusResult list into a pre/next chain and starts a
 * worker thread. The worker posts currentLocus to the handler once per second, and the handler
 * draws the point, moves the seek bar and, after the last point, fits the camera to the whole
 * track. The seek, step, pause, resume and stop methods all read and change the shared
 * currentLocus, playing, playbackFinished and drawnLocus state that drawLocus sets up.
 */
package com.selravan.kidsys.extra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.LocusResult;
import com.selravan.kidsys.fragment.MapFragment;
import com.selravan.kidsys.service.FetchAddressIntentService;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the map-side TrackViewCallback. The constructor installs the map click, camera and
 * marker listeners, while connection, location and my-location callbacks come in through the
 * implemented interfaces.
 */
public class GoogleMapManager implements TrackViewCallback, GoogleApiClient.ConnectionCallbacks,
        LocationListener, GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback {
    /**
     * One request shared by every instance: updates every 1000 ms, at most every 16 ms, with
     * priority 100, the value of LocationRequest.PRIORITY_HIGH_ACCURACY.
     */
    private static final LocationRequest locationRequest = LocationRequest
            .create().setInterval(1000L).setFastestInterval(16L).setPriority(100);

    protected MapView mapView;
    protected GoogleMap map;
    protected Activity activity;

    /**
     * Holds only the live-position markers added by showLocation and drawLocations, which
     * updateLocationTime searches. Track markers are kept out of this list.
     */
    protected List<Marker> markers = new ArrayList<>();
    protected BitmapDescriptor trackIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.track_image);
    protected BitmapDescriptor startIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.start_point);
    protected BitmapDescriptor endIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.end_point);
    protected BitmapDescriptor violetIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.violet_point);
    protected BitmapDescriptor blueIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.blue_point);
    protected InfoWindowHolder infoWindow;
    protected Marker selectedMarker;
    /**
     * Maps each marker on the map to its record, either a LocationResult or a LocusResult. The
     * marker click listener picks the info to show by that type, and clearOverlays empties this
     * map together with the map itself.
     */
    protected HashMap<Marker, Parcelable> markerData = new HashMap<>();

    /**
     * Bumped by every showLocusInfo call. A locus address reply updates the visible text only if
     * it carries the current value, so a late reply for a point no longer shown is dropped from
     * the screen.
     */
    protected int addressRequestCount = 0;
    private GoogleApiClient apiClient;
    protected LocationResult currentLocation;
    protected int smallOffset;
    protected int largeOffset;
    protected int bottomBarHeight;
    /**
     * Chooses between largeOffset and smallOffset in updateInfoWindowPosition, and is cleared on
     * every hide.
     */
    protected boolean windowShown;
    /**
     * Time of the last hide done by updateInfoWindowPosition. It starts the 750 ms window in which
     * repositioning is ignored.
     */
    protected long lastHideTime;
    protected ImageView playButton;
    /**
     * The next track point to be shown, not the one on screen. It is null before a track starts
     * and after the last point is passed. It is volatile because the worker thread advances it
     * while the main thread reads it.
     */
    protected volatile LocusResult currentLocus;
    protected SeekBar progressBar;
    /**
     * Cleared by pause, seek, step and stop. The worker checks it after posting each point and
     * again after each one-second sleep.
     */
    protected volatile boolean playing;
    /**
     * Identity of the worker allowed to post points. A worker that finds another thread here
     * exits, so starting playback again retires any older worker.
     */
    private volatile Thread playThread;
    protected boolean playbackFinished;
    /**
     * Points that already have a marker, so that replaying, stepping or seeking over them never
     * adds a duplicate marker.
     */
    protected ArrayList<LocusResult> drawnLocus = new ArrayList<LocusResult>();
    /**
     * The last position drawn by showLocation, which both redrawLastLocation overloads reuse.
     */
    protected LocationResult lastLocation;
    protected boolean wasPlayingBeforePause;
    protected List<LocusResult> locusList;
    protected boolean showTrackLine;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager. Worker
     * messages and address replies are therefore handled there. Message 0 carries one point to
     * show, and message 1 fits the camera to the whole track.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // If the point is not drawn yet, drawLocusPoint adds it and moves the camera
                    // only when it is off view, and no info window is shown. A point that is
                    // already drawn is only centred and shown in the window.
                    LocusResult locusResult = (LocusResult) msg.obj;
                    if (!drawnLocus.contains(locusResult))
                        drawLocusPoint(locusResult);
                    else {
                        map.moveCamera(CameraUpdateFactory
                                .newLatLng(locusResult.googleLatLng));
                        showLocusInfo(locusResult, false);
                    }
                    // The last point has no next. It marks playback finished, flips the button
                    // back to play and asks for the fit-to-track view 1500 ms later.
                    if (locusResult.next == null) {
                        playbackFinished = true;
                        playButton.setBackgroundResource(R.drawable.play_select);
                        handler.sendEmptyMessageDelayed(1, 1500);
                    }
                    // The progress is the 1-based position in the list, so the third point sets 3
                    // and the last point fills the bar, whose max is the list size.
                    progressBar.setProgress(locusList.indexOf(locusResult) + 1);
                    break;
                case 1:
                    // Includes every point in locusList, drawn or not, and pads the bounds by 100
                    // px. drawLocus removes a pending message 1 when it restarts a finished track.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LocusResult result : locusList) {
                        builder.include(result.googleLatLng);
                    }
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            builder.build(), 100));
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * mapView.getMap() must return a map, because every listener below is set on it. activity is
     * stored before createInfoWindow runs, since that method inflates the view with it and casts
     * it to MyMainActivity.
     */
    public GoogleMapManager(MapView mapView, Activity activity) {
        this.mapView = mapView;
        map = mapView.getMap();
        this.activity = activity;
        infoWindow = createInfoWindow();
        // When this client connects, onConnected starts fused location updates delivered to this
        // object.
        apiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API)
                .addConnectionCallbacks(this).build();

        // Converts the dp sizes to pixels once. updateInfoWindowPosition and isOutOfView use them
        // as pixel margins.
        largeOffset = DensityUtil.dpToPx(activity, 40.0F);
        smallOffset = DensityUtil.dpToPx(activity, 5.0F);
        bottomBarHeight = DensityUtil.dpToPx(activity, 48.0F);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
                hideInfoWindow();
            }
        });

        // Keeps an open window pinned to the LatLng stored as the root view's tag. Passing
        // show=false only moves the window, or slides it out once the point leaves the screen.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            public void onCameraChange(CameraPosition camera) {
                if (infoWindow.rootView.getVisibility() == View.VISIBLE) {
                    LatLng location = (LatLng) infoWindow.rootView.getTag();
                    updateInfoWindowPosition(location, false, true);
                }
            }
        });

        // Clicking markers
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // A click on the marker that already owns the visible window closes it. Any other
            // click selects the marker and shows its record. Start, end and isFirst points use the
            // larger lift. Returning true consumes the click, so the map's own marker behaviour
            // does not run.
            public boolean onMarkerClick(Marker marker) {
                if (infoWindow.rootView.getVisibility() != View.VISIBLE
                        || selectedMarker != marker) {
                    selectedMarker = marker;
                    Parcelable data = markerData.get(marker);
                    if (data != null) {
                        if (data instanceof LocusResult) {
                            LocusResult locusResult = (LocusResult) data;
                            showLocusInfo(locusResult,
                                    locusResult.next == null
                                            || locusResult.pre == null
                                            || locusResult.isFirst);
                        } else if (data instanceof LocationResult) {
                            LocationResult locationResult = (LocationResult) data;
                            if (infoWindow.rootView.getVisibility() == View.VISIBLE
                                    && locationResult.equals(currentLocation)) {
                                hideInfoWindow();
                            } else {
                                showLocationInfo(locationResult);
                            }
                        }
                    }
                } else {
                    hideInfoWindow();
                }
                return true;
            }
        });
    }

    /**
     * Registers the new marker in both markerData and drawnLocus. Later steps rely on drawnLocus
     * to avoid drawing this point twice.
     */
    private void addMarker(LocusResult locusResult,
                           BitmapDescriptor icon, float rotation,
                           float anchorX, float anchorY) {
        MarkerOptions options = new MarkerOptions()
                .position(locusResult.googleLatLng).icon(icon).rotation(rotation)
                .anchor(anchorX, anchorY);
        Marker marker = map.addMarker(options);
        markerData.put(marker, locusResult);
        drawnLocus.add(locusResult);
    }

    /**
     * Returns true only when the marker's record is a LocationResult for the same terminalid, and
     * then copies curdatetime into its datetime. Any exception, such as a ClassCastException for a
     * track marker or a null record, yields false.
     */
    private boolean updateExistingMarker(LocationResult locationResult,
                                         Marker marker) {
        try {
            LocationResult existing = (LocationResult) markerData
                    .get(marker);
            if (existing.terminalid.equals(locationResult.terminalid)) {
                existing.datetime = locationResult.curdatetime;
                markerData.put(marker, existing);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reshapes a compact time string. For a 14-character value shaped like yyyyMMddHHmmss, the
     * inserts give yyyy-MM-dd  HHmmss with a colon before mm, and dropping the last two characters
     * leaves yyyy-MM-dd  HH:mm. Input shorter than 10 characters throws
     * StringIndexOutOfBoundsException.
     */
    private void formatDateTimeView(TextView tv, String time) {
        StringBuilder buffer = new StringBuilder(time);
        buffer.insert(4, "-").insert(7, "-").insert(10, "  ").insert(14, ":");
        buffer.delete(buffer.length() - 2, buffer.length());
        tv.setText(buffer.toString());
    }

    protected void showLocationInfo(LocationResult locationResult) {
        // currentLocation is what the marker click and updateLocationTime compare against. The
        // name is rewritten only when the terminal cache exists; otherwise the earlier name stays.
        currentLocation = locationResult;
        if (GlobalState.userTerminalInfoCache != null)
            infoWindow.nameText.setText(TerminalUtils
                    .terminalName(locationResult.terminalid));
        infoWindow.addressText.setText(locationResult.address);
        showFormattedTime(infoWindow.dateText, locationResult.datetime);
        setBatteryIcon(infoWindow.batteryIcon, infoWindow.batteryText,
                locationResult.battery, locationResult.batteryBar);
        setSignalIcon(infoWindow.signalIcon, locationResult.positiontype);
        // The tag is read by the camera listener to keep the window over this point.
        infoWindow.rootView.setTag(locationResult.googleLatLng);
        updateInfoWindowPosition(locationResult.googleLatLng, true, true);
    }

    // Location manager part

    @Override
    public void showLocation(LocationResult locationResult,
                             boolean cleanPreviousLocations) {
        // Clearing removes every overlay and the markerData entries, and empties the markers list.
        // It happens even when the new record is then skipped.
        if (cleanPreviousLocations) {
            clearOverlays();
            markers.clear();
        }
        // A record with origilat or origilng equal to 0 draws nothing. The drawn position comes
        // from the google fields in millionths of a degree, so googlelat 31234567 becomes
        // 31.234567.
        if (locationResult != null && locationResult.origilat != 0
                && locationResult.origilng != 0) {
            locationResult.datetime = MapUtils.keepLatestTimestamp(
                    locationResult.terminalid, locationResult.datetime);
            locationResult.googleLatLng = new LatLng(
                    locationResult.googlelat / 1E6,
                    locationResult.googlelng / 1E6);
            MarkerOptions options = new MarkerOptions()
                    .position(locationResult.googleLatLng).icon(trackIcon)
                    .anchor(0.5F, 1.0F);
            Marker marker = map.addMarker(options);
            markerData.put(marker, locationResult);
            markers.add(marker);
            map.moveCamera(CameraUpdateFactory
                    .newLatLng(locationResult.googleLatLng));
            // The info window for this position appears only when the address reply arrives, and
            // only if it belongs to the selected terminal.
            requestAddress(locationResult);
            lastLocation = locationResult;
        }
    }

    /**
     * Start and end pins use anchorY 1 so their tip sits on the point and they never rotate.
     * Middle points are centred and rotated, with the icon chosen by positiontype: 1 gives violet,
     * anything else blue. A one-point track gets the start icon.
     */
    protected void drawLocusPoint(LocusResult locusResult) {
        float rotation;
        float anchorY;
        BitmapDescriptor icon;
        if (locusResult.pre == null) {
            icon = startIcon;
            rotation = 0;
            anchorY = 1;
        } else if (locusResult.next == null) {
            icon = endIcon;
            rotation = 0;
            anchorY = 1;
        } else {
            icon = locusResult.positiontype == 1 ? violetIcon : blueIcon;
            anchorY = 0.5F;
            // A rotate of 361 is replaced by the negated bearing to next, and the result is stored
            // on the point. Redraws of the same point then reuse it.
            if (locusResult.rotate == 361) {
                locusResult.rotate = -MapUtils.bearingBetween(
                        locusResult, locusResult.next);
            }
            rotation = locusResult.rotate;
        }
        addMarker(locusResult, icon, rotation, 0.5F, anchorY);

        // The connecting line is drawn only when drawLocus was called with drawLine set. Each
        // line joins a point to its pre, so the first point adds none.
        if (showTrackLine)
            drawTrackLine(locusResult);
        // The camera follows only when the new point leaves the visible area, so playback does not
        // recentre on every step.
        if (isOutOfView(locusResult.googleLatLng))
            map.moveCamera(CameraUpdateFactory
                    .newLatLng(locusResult.googleLatLng));
    }

    /**
     * No lookup is started unless MapFragment.connected is set. Latitude and longitude are sent in
     * degrees.
     */
    private void requestAddress(LocationResult locationRecord) {
        if (MapFragment.connected) {
            Intent intent = new Intent(activity,
                    FetchAddressIntentService.class);
            intent.putExtra("RECEIVER", new AddressResultReceiver(
                    handler, locationRecord));
            intent.putExtra("PARAM_LAT_KEY",
                    locationRecord.googlelat / 1E6);
            intent.putExtra("PARAM_LNG_KEY",
                    locationRecord.googlelng / 1E6);
            activity.startService(intent);
        }
    }

    /**
     * Because it is built with the manager's handler, onReceiveResult runs on that handler's
     * thread. It keeps the record so that the address can be stored on it.
     */
    class AddressResultReceiver extends ResultReceiver {
        private LocationResult locationResult;

        public AddressResultReceiver(Handler handler, LocationResult result) {
            super(handler);
            locationResult = result;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 0 is used. The early return covers a manager after release, where
            // activity is null, and an empty or missing terminal list.
            if (resultCode == 0) {
                if (GlobalState.terminalList == null
                        || GlobalState.terminalList.isEmpty()
                        || infoWindow == null || locationResult == null
                        || activity == null)
                    return;

                locationResult.address = resultData
                        .getString("RESULT_DATA_KEY");
                // With no terminal selected, the window opens only for the first terminal in the
                // list; otherwise only for the selected one. The address is stored on the record
                // in either case.
                if (GlobalState.currentTerminal == null) {
                    if (locationResult.terminalid.equals(GlobalState.terminalList.get(0).terminalid))
                        showLocationInfo(locationResult);
                } else {
                    if (locationResult.terminalid
                            .equals(GlobalState.currentTerminal.terminalid))
                        showLocationInfo(locationResult);
                }
            }
        }
    }

    /**
     * Assigns googleLatLng and pre/next links in list order. The first point's pre and the last
     * point's next are left as they were, so they end the chain only if they are already null.
     */
    private void linkLocusList(List<LocusResult> locusRecords) {
        for (int i = 0; i < locusRecords.size(); i++) {
            LocusResult locusResult = locusRecords.get(i);
            // A point with origilat 0 gets its position from map.getCameraPosition() instead of its
            // own coordinates.
            if (locusResult.origilat == 0) {
                locusResult.googleLatLng = map.getCameraPosition().target;
            } else {
                locusResult.googleLatLng = new LatLng(locusResult.googlelat / 1E6,
                        locusResult.googlelng / 1E6);
            }

            if (i != 0) {
                locusResult.pre = locusRecords.get(i - 1);
            }
            if (i != locusRecords.size() - 1) {
                locusResult.next = locusRecords.get(i + 1);
            }
        }
    }

    // Google map part

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // onMyLocationButtonClick returns false, so the map keeps its default handling of that
        // button.
        googleMap.setOnMyLocationButtonClickListener(this);
        googleMap.getUiSettings().c(true);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Uses the shared request, with this object as the listener.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    // Map functions

    @Override
    public void hideInfoWindow() {
        // Cancels any running show animation before hiding. Unlike hides in
        // updateInfoWindowPosition, this one does not set lastHideTime, so it does not start the
        // 750 ms block.
        if (infoWindow.rootView.getVisibility() == View.VISIBLE) {
            infoWindow.rootView.clearAnimation();
            infoWindow.rootView.setVisibility(View.INVISIBLE);
            windowShown = false;
        }
    }

    @Override
    public void zoomTo(int zoomLevel) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }

    /**
     * GlobalState.currentTerminal must be set, since its id is read without a null check. The
     * counter is bumped in both branches, so a pending reply for an earlier point cannot overwrite
     * this point's cached address.
     */
    protected void showLocusInfo(LocusResult locusResult,
                                 boolean bigScrollDown) {
        infoWindow.nameText.setText(TerminalUtils
                .terminalName(GlobalState.currentTerminal.terminalid));
        if (TextUtils.isEmpty(locusResult.address)) {
            addressRequestCount++;
            infoWindow.addressText.setText("");
            requestAddressForLocus(locusResult, addressRequestCount);
        } else {
            addressRequestCount++;
            infoWindow.addressText.setText(locusResult.address);
        }
        showFormattedTime(infoWindow.dateText, locusResult.dateTime);
        setBatteryIcon(infoWindow.batteryIcon, infoWindow.batteryText,
                locusResult.battery, locusResult.batteryBar);
        setSignalIcon(infoWindow.signalIcon, locusResult.positiontype);
        infoWindow.rootView.setTag(locusResult.googleLatLng);
        updateInfoWindowPosition(locusResult.googleLatLng, true,
                bigScrollDown);
    }

    /**
     * requestID travels with the receiver so that its reply can be matched against
     * addressRequestCount.
     */
    protected void requestAddressForLocus(LocusResult result,
                                          int requestID) {
        if (MapFragment.connected) {
            Intent intent = new Intent(activity,
                    FetchAddressIntentService.class);
            intent.putExtra("RECEIVER", new LocusAddressResultReceiver(
                    handler, result, requestID));
            intent.putExtra("PARAM_LAT_KEY", result.googlelat / 1E6);
            intent.putExtra("PARAM_LNG_KEY", result.googlelng / 1E6);
            activity.startService(intent);
        }
    }

    /**
     * The reply always stores the address on the point, which lets a later showLocusInfo use it
     * without a new request. Example: point A is shown with id 5, then point B with a cached
     * address makes the count 6. A's reply with id 5 then fills A.address but leaves B's text on
     * screen.
     */
    class LocusAddressResultReceiver extends ResultReceiver {
        private LocusResult locusResult;
        private int addressRequestId;

        public LocusAddressResultReceiver(Handler handler, LocusResult result, int requestId) {
            super(handler);
            locusResult = result;
            addressRequestId = requestId;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                if (GlobalState.terminalList == null
                        || GlobalState.terminalList.isEmpty()
                        || infoWindow == null || locusResult == null)
                    return;

                locusResult.address = resultData
                        .getString("RESULT_DATA_KEY");

                if (addressRequestId == addressRequestCount)
                    infoWindow.addressText.setText(locusResult.address);
            }
        }

    }

    /**
     * The window lives in the activity's map container, not in the map. It is added once, at the
     * top left, and updateInfoWindowPosition later moves it by changing its margins.
     */
    protected InfoWindowHolder createInfoWindow() {
        final InfoWindowHolder holder = new InfoWindowHolder();
        View parentView = View.inflate(activity,
                R.layout.custom_info_window, null);
        FrameLayout parent = ((MyMainActivity) activity).getMapContainer();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.rightMargin = -500;
        params.bottomMargin = -500;
        parent.addView(parentView, params);

        holder.rootView = parentView;
        holder.signalIcon = (ImageView) parentView
                .findViewById(R.id.infowindow_satellite_iv);
        holder.nameText = (TextView) parentView
                .findViewById(R.id.infowindow_name_tv);
        holder.addressText = (TextView) parentView
                .findViewById(R.id.infowindow_address_tv);
        holder.dateText = (TextView) parentView
                .findViewById(R.id.infowindow_date_tv);
        holder.batteryText = (TextView) parentView
                .findViewById(R.id.infowindow_battery_tv);
        holder.batteryIcon = (ImageView) parentView
                .findViewById(R.id.infowindow_battery_iv);
        holder.rightButton = parentView.findViewById(R.id.myinfowindow_right);
        holder.leftButton = parentView.findViewById(R.id.myinfowindow_left);

        // The right button shows the text that setBatteryIcon left in the battery text's tag. The
        // left button shows the signal icon's tag set by setSignalIcon.
        holder.rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String battery = (String) holder.batteryText.getTag();
                ToastUtil.showShort(activity,
                        activity.getString(R.string.bettery_last) + battery);
            }
        });

        holder.leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String status = (String) holder.signalIcon.getTag();
                ToastUtil.showShort(activity, activity
                        .getString(R.string.current_point_is) + status);
            }
        });
        return holder;
    }

    /**
     * Both the text and the tag get the percentage followed by a percent sign. Example for the
     * threshold path: 60 gives battery_3, 40 gives battery_1 because it is at least 35, and 20
     * gives battery_0.
     */
    protected void setBatteryIcon(ImageView batteryIconView,
                                  TextView batteryText, int batteryPercentage, int batteryBar) {
        batteryText.setText(batteryPercentage + "%");
        batteryText.setTag(batteryPercentage + "%");
        // A positive batteryBar chooses the icon directly: 1 to 4 map to battery_0 to battery_3, and
        // any larger value maps to battery_4. Zero or a negative value falls back to the
        // percentage thresholds below.
        if (batteryBar > 0) {
            switch (batteryBar) {
                case 1:
                    batteryIconView.setBackgroundResource(R.drawable.battery_0);
                    break;
                case 2:
                    batteryIconView.setBackgroundResource(R.drawable.battery_1);
                    break;
                case 3:
                    batteryIconView.setBackgroundResource(R.drawable.battery_2);
                    break;
                case 4:
                    batteryIconView.setBackgroundResource(R.drawable.battery_3);
                    break;
                default:
                    batteryIconView.setBackgroundResource(R.drawable.battery_4);
                    break;
            }
        } else {
            if (batteryPercentage >= 79)
                batteryIconView.setBackgroundResource(R.drawable.battery_4);
            else if (batteryPercentage >= 56)
                batteryIconView.setBackgroundResource(R.drawable.battery_3);
            else if (batteryPercentage >= 42)
                batteryIconView.setBackgroundResource(R.drawable.battery_2);
            else if (batteryPercentage >= 35)
                batteryIconView.setBackgroundResource(R.drawable.battery_1);
            else
                batteryIconView.setBackgroundResource(R.drawable.battery_0);
        }
    }

    /**
     * Only selectors 1, 2 and 3 change the icon and tag. Any other value leaves whatever the
     * previous record set, which the left button's toast then repeats.
     */
    protected void setSignalIcon(ImageView signalIconView,
                                 int selector) {
        if (selector == 1) {
            signalIconView.setImageResource(R.drawable.showinfo_satellite_image);
            signalIconView.setTag(activity.getString(R.string.gps_location));
        } else if (selector == 2) {
            signalIconView.setImageResource(R.drawable.showinfo_tracksign_image);
            signalIconView.setTag(activity.getString(R.string.base_station_location));
        } else if (selector == 3) {
            signalIconView.setImageResource(R.drawable.infowindow_positiontype_wifi);
            signalIconView.setTag(activity.getString(R.string.wifi_location));
        }
    }

    /**
     * Does the same reshaping as formatDateTimeView, with the same minimum input length.
     */
    protected void showFormattedTime(TextView textView, String gpsTime) {
        StringBuilder buffer = new StringBuilder(gpsTime);
        buffer.insert(4, "-").insert(7, "-").insert(10, "  ").insert(14, ":");
        buffer.delete(buffer.length() - 2, buffer.length());
        textView.setText(buffer.toString());
    }

    protected void updateInfoWindowPosition(LatLng location,
                                            boolean show, boolean liftUp) {
        // A projection failure is printed and nothing moves. A point counts as on screen only with
        // y at least bottomBarHeight and x and y inside the map view's size.
        long currentTimeMillis = System.currentTimeMillis();
        // lastHideTime is set only when the window is hidden. For 750 ms after a hide, every
        // repositioning and every show request is ignored.
        if (currentTimeMillis - lastHideTime >= 750) {
            Point infoPos = null;
            try {
                infoPos = map.getProjection().toScreenLocation(location);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (infoPos != null) {
                boolean onScreen = infoPos.x >= 0 && infoPos.y >= bottomBarHeight
                        && mapView.getWidth() >= infoPos.x
                        && mapView.getHeight() >= infoPos.y;
                if (onScreen) {
                    // Example: y 400, window height 120, bottomBarHeight 96 and largeOffset 80
                    // give a top margin of 400 − 120 − 96 − 80 = 104. x 300 with a window width of
                    // 200 gives a left margin of 200.
                    FrameLayout.LayoutParams rootPos = (FrameLayout.LayoutParams) infoWindow.rootView
                            .getLayoutParams();
                    // This places the window centred above the point. The window is lifted by
                    // largeOffset the first time it appears with liftUp set, and by
                    // smallOffset otherwise.
                    rootPos.topMargin = infoPos.y
                            - infoWindow.rootView.getHeight() - bottomBarHeight;
                    rootPos.leftMargin = infoPos.x
                            - infoWindow.rootView.getWidth() / 2;
                    if (!windowShown && liftUp) {
                        rootPos.topMargin -= largeOffset;
                    } else {
                        rootPos.topMargin -= smallOffset;
                    }
                    infoWindow.rootView.setLayoutParams(rootPos);
                    if (show) {
                        // windowShown is set only for shows without liftUp. A later show of
                        // the same kind then uses the small offset.
                        if (!liftUp)
                            windowShown = true;
                        infoWindow.rootView.setVisibility(View.VISIBLE);
                        AnimationUtils.showWithSpin(
                                infoWindow.rootView, 0.0F, 0.0F);
                        AnimationUtils.slideIn(infoWindow.leftButton,
                                false);
                        AnimationUtils.slideIn(infoWindow.rightButton,
                                true);
                    }
                } else {
                    // A point that leaves the screen slides the visible window out and records the
                    // hide time, which blocks repositioning for the next 750 ms.
                    if (infoWindow.rootView.getVisibility() == View.VISIBLE) {
                        AnimationUtils.slideOut(infoWindow.leftButton,
                                false);
                        AnimationUtils.slideOut(infoWindow.rightButton,
                                true);
                        AnimationUtils.hideWithSpin(infoWindow.rootView,
                                0.0F, 0.0F);
                        lastHideTime = currentTimeMillis;
                        windowShown = false;
                    }
                }
            }
        }
    }

    @Override
    public void redrawLastLocation(String terminalId) {
        // Redraws only if the last position belongs to the given terminal, and clears all other
        // overlays first.
        if (lastLocation != null
                && lastLocation.terminalid.equals(terminalId))
            showLocation(lastLocation, true);
    }

    @Override
    public void redrawLastLocation(String datetime, String nextTimes) {
        // The second argument is compared with the terminal id, and the first replaces the stored
        // datetime before the redraw.
        if (lastLocation != null
                && lastLocation.terminalid.equals(nextTimes)) {
            lastLocation.datetime = datetime;
            showLocation(lastLocation, true);
        }
    }

    @Override
    public void moveCameraTo(String lat, String lng, int maxDays) {
        // A null or unparsable coordinate leaves the camera where it is. A valid pair centres the
        // map at zoom 15.
        if (lat != null && lng != null) {
            try {
                LatLng latLng = new LatLng(
                        Double.parseDouble(lat),
                        Double.parseDouble(lng));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        latLng, 15.0F));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void drawLocations(
            List<LocationResult> locationRecords) {
        // Each valid record is drawn and added to the bounds. Records with a zero origilat or
        // origilng only raise emptyCount.
        clearOverlays();
        markers.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int emptyCount = 0;
        for (LocationResult locationResult : locationRecords) {
            if (locationResult.origilat != 0 && locationResult.origilng != 0) {
                locationResult.datetime = MapUtils
                        .keepLatestTimestamp(locationResult.terminalid,
                                locationResult.datetime);
                locationResult.googleLatLng = new LatLng(
                        locationResult.googlelat / 1E6,
                        locationResult.googlelng / 1E6);
                MarkerOptions options = new MarkerOptions()
                        .position(locationResult.googleLatLng).icon(trackIcon)
                        .anchor(0.5F, 1.0F);
                Marker marker = map.addMarker(options);
                markerData.put(marker, locationResult);
                markers.add(marker);
                builder.include(locationResult.googleLatLng);
                requestAddress(locationResult);
            } else {
                emptyCount++;
            }
        }
        // The camera moves only if at least one point was included, because
        // LatLngBounds.Builder.build() throws when it has no points. An empty list therefore
        // leaves the camera alone.
        if (emptyCount != locationRecords.size()) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    builder.build(), 150));
        }
    }

    @Override
    public void drawLocus(List<LocusResult> locusRecords,
                          boolean drawLine, SeekBar seekBar, ImageView play,
                          ImageView prev, ImageView next) {
        // Ignored while a worker is playing. A first start, with currentLocus null and not
        // finished, stores the list and widgets, links the chain and zooms to 15; an empty list
        // throws at get(0). A finished track restarts from its first point. A paused track resumes
        // from currentLocus and keeps its markers.
        if (!playing) {
            hideInfoWindow();
            if (currentLocus == null && !playbackFinished) {
                showTrackLine = drawLine;
                locusList = locusRecords;
                progressBar = seekBar;
                playButton = play;
                progressBar.setMax(locusList.size());
                clearOverlays();
                drawnLocus.clear();
                linkLocusList(locusList);
                currentLocus = locusList.get(0);
                zoomTo(15);
            }
            if (playbackFinished) {
                currentLocus = locusList.get(0);
                handler.removeMessages(1);
                clearOverlays();
                drawnLocus.clear();
                playbackFinished = false;
            }
            playButton.setBackgroundResource(R.drawable.stop_select);
            // Each pass, while holding the manager's lock, checks that this thread is still
            // current, then posts currentLocus and advances it. The thread stops after the last
            // point, when playing is cleared or when a newer worker replaces it.
            Thread worker = new Thread() {

                public void run() {
                    while (true) {
                        synchronized (GoogleMapManager.this) {
                            if (playThread != this)
                                break;
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = currentLocus;
                            currentLocus = currentLocus.next;
                            handler.sendMessage(msg);
                        }

                        if (!playing)
                            break;
                        SystemClock.sleep(1000L);

                        if (currentLocus == null || !playing || playThread != this)
                            break;
                    }
                    // Only the current worker clears playing on exit, so a retiring worker cannot
                    // turn off playback that a newer worker has just started.
                    synchronized (GoogleMapManager.this) {
                        if (playThread == this)
                            playing = false;
                    }
                };
            };
            // Set under the same lock the worker checks. An older worker, even one waking from its
            // sleep, then sees a different playThread and exits.
            synchronized (this) {
                playThread = worker;
                playing = true;
            }
            worker.start();
        }
    }

    @Override
    public void setPlaybackFinished(boolean value) {
        playbackFinished = value;
    }

    // Returns true when the point lies outside the visible map area
    protected boolean isOutOfView(LatLng position) {
        boolean onScreen = true;
        try {
            Point screenPos = map.getProjection()
                    .toScreenLocation(position);
            // The lower limit is the view height minus bottomBarHeight. A projection failure is
            // printed and the point counts as in view.
            if (screenPos.x < 0 || screenPos.x > mapView.getWidth()
                    || screenPos.y < 0 || screenPos.y > mapView.getHeight()
                    - bottomBarHeight) {
                return onScreen;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Holds the views of the one overlay window. The tags on batteryText and signalIcon feed the
     * two button toasts.
     */
    class InfoWindowHolder {
        public View rootView;
        public ImageView signalIcon;
        public TextView nameText;
        public TextView addressText;
        public TextView dateText;
        public TextView batteryText;
        public ImageView batteryIcon;
        public View rightButton;
        public View leftButton;
    }

    /**
     * Joins the point to its pre with a 6 px magenta line at z-index 0. The segment therefore
     * appears when the later point is drawn.
     */
    protected void drawTrackLine(LocusResult result) {
        if (result.pre != null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .add(result.googleLatLng, result.pre.googleLatLng)
                    .color(Color.MAGENTA).width(6f)
                    .zIndex(0.0F);
            map.addPolyline(polylineOptions);
        }
    }

    @Override
    public void applyMapType(String mapType) {
        MapUtils.applyGoogleMapType(mapType, map);
    }

    @Override
    public void setMyLocationEnabled(boolean enable) {
        // The map's setMyLocationEnabled(true) throws a SecurityException if location permission
        // has not been granted.
        map.setMyLocationEnabled(enable);
        onMyLocationButtonClick();
    }

    @Override
    public void seekTo(int index, boolean centerMap) {
        // index counts how many points are drawn. 0 only centres on the first point. size draws
        // every remaining point. Any other value draws up to index − 1. Example: index 3 draws
        // points 0 to 2 and stops with currentLocus at point 3, whose pre is point 2.
        if (locusList == null || locusList.isEmpty())
            return;

        if (playbackFinished) {
            currentLocus = locusList.get(0);
        }
        // Clearing playing makes a running worker exit at its next check.
        playing = false;
        playButton.setBackgroundResource(R.drawable.play_select);
        if (index == 0) {
            map.moveCamera(CameraUpdateFactory.newLatLng(locusList.get(0).googleLatLng));
            if (centerMap)
                showLocusInfo(locusList.get(0), true);
        } else if (index == locusList.size()) {
            // Seeking to the very end draws every remaining point and leaves currentLocus null.
            // That null together with playbackFinished marks the finished state that
            // showPreviousPoint and drawLocus check.
            while (currentLocus != null) {
                if (!drawnLocus.contains(currentLocus))
                    drawLocusPoint(currentLocus);
                currentLocus = currentLocus.next;
            }
            playbackFinished = true;
            map.moveCamera(CameraUpdateFactory.newLatLng(locusList.get(index - 1).googleLatLng));
            if (centerMap)
                showLocusInfo(locusList.get(index - 1), true);
        } else {
            locusList.indexOf(currentLocus);
            LocusResult result = locusList.get(index - 1);
            playbackFinished = false;
            currentLocus = locusList.get(0);
            while (currentLocus.pre != result) {
                if (!drawnLocus.contains(currentLocus))
                    drawLocusPoint(currentLocus);
                currentLocus = currentLocus.next;
            }
            map.moveCamera(CameraUpdateFactory.newLatLng(result.googleLatLng));
            if (centerMap)
                showLocusInfo(result, false);
        }
    }

    @Override
    public void updateLocationTime(LocationResult locationResult) {
        // Only the first matching marker is updated. The window's date changes only while it shows
        // the same terminal and no track is playing.
        for (Marker marker : markers)
            if (updateExistingMarker(locationResult, marker))
                break;
        if (currentLocation != null && infoWindow.rootView.getVisibility() == View.VISIBLE
                && locationResult.terminalid.equals(currentLocation.terminalid) && !playing)
            formatDateTimeView(infoWindow.dateText,
                    locationResult.curdatetime);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void pausePlayback() {
        // This remembers whether playback was running, so resumePlayback resumes only a track that
        // pausePlayback interrupted.
        wasPlayingBeforePause = playing;
        // playButton is null until drawLocus has stored one.
        if (playButton != null)
            playButton.setBackgroundResource(R.drawable.play_select);
        playing = false;
    }

    @Override
    public void resumePlayback() {
        // The null arguments are read only in drawLocus's first-start branch, which runs only when
        // currentLocus is null and playbackFinished is false.
        if (wasPlayingBeforePause) {
            wasPlayingBeforePause = false;
            drawLocus(null, false, null, null, null, null);
        }
    }

    @Override
    public void stopPlayback() {
        // Leaves currentLocus null and playbackFinished false, so the next drawLocus starts a new
        // track from its arguments.
        playing = false;
        currentLocus = null;
        playbackFinished = false;
        clearOverlays();
        if (progressBar != null)
            progressBar.setProgress(0);
    }

    @Override
    public void showNextPoint() {
        // Steps one point forward without the worker and needs playButton and progressBar set by
        // drawLocus. Passing the last point marks playback finished.
        if (currentLocus != null) {
            playing = false;
            playButton.setBackgroundResource(R.drawable.play_select);
            if (!drawnLocus.contains(currentLocus))
                drawLocusPoint(currentLocus);
            map.moveCamera(CameraUpdateFactory
                    .newLatLng(currentLocus.googleLatLng));
            showLocusInfo(currentLocus, false);
            currentLocus = currentLocus.next;
            progressBar.setProgress(progressBar.getProgress() + 1);
            if (currentLocus == null)
                playbackFinished = true;
        }
    }

    @Override
    public void showPreviousPoint() {
        boolean reachEnd = false;
        // At the finished end, this starts from the second-to-last point and shows it directly.
        // playbackFinished stays true only for a one-point track.
        if (playbackFinished && currentLocus == null) {
            currentLocus = locusList.get(locusList.size() - 1).pre;
            playbackFinished = currentLocus == null;
            reachEnd = true;
        }
        // Because currentLocus is the point after the one shown, stepping back shows
        // currentLocus.pre.pre and then resets currentLocus to that point's next. Example: after
        // points 0 to 4, point 3 is shown and currentLocus becomes point 4. Markers already drawn
        // stay on the map.
        if (currentLocus != null && currentLocus.pre != null
                && currentLocus.pre.pre != null) {
            playing = false;
            playButton.setBackgroundResource(R.drawable.play_select);
            if (!reachEnd)
                currentLocus = currentLocus.pre.pre;
            map.moveCamera(CameraUpdateFactory
                    .newLatLng(currentLocus.googleLatLng));
            showLocusInfo(currentLocus, false);
            currentLocus = currentLocus.next;
            progressBar.setProgress(progressBar.getProgress() - 1);
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void clearOverlays() {
        // Removes every marker and line and empties markerData. drawLocus clears drawnLocus
        // separately before redrawing.
        map.clear();
        markerData.clear();
        hideInfoWindow();
    }

    @Override
    public void release() {
        // activity becomes null, which makes AddressResultReceiver ignore any reply that arrives
        // later.
        stopPlayback();
        hideInfoWindow();
        activity = null;
    }
}
