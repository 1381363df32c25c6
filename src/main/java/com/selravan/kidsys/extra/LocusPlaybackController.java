/*
 * Draws a recorded track on a Baidu map and plays it back point by point. linkLocusPoints chains
 * the points through pre/next and builds one LocusMarker node per point, grouped into runs of the
 * same movetype. addLocusMarker then draws each marker and trail segment and attaches the marker
 * to its node. When the map moves or zooms, refreshMarkerIcons swaps interior markers between
 * their normal icon and a movetype icon, showing more movetype icons the closer the zoom.
 * drawLocus plays the track on a background thread.
 */
package com.selravan.kidsys.extra;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.net.LocusResult;

import java.util.ArrayList;
import java.util.List;

public class LocusPlaybackController extends MapTrackPlayer {
	/**
	 * One node per point, in list order; consecutive points with the same movetype share an
	 * iconIndex, and refreshMarkers relies on that order.
	 */
	private List<LocusMarker> nodes = new ArrayList<LocusMarker>();
	private boolean iconsEnlarged = false;
	/**
	 * Index 0 is the time of the last icon refresh that ran; index 1 is the time of the latest
	 * call.
	 */
	private long[] lastUpdateTime = new long[2];
	/**
	 * The thread now driving playback; a thread that finds itself replaced stops looping.
	 */
	private volatile Thread playThread;
	private BaiduMap.OnMapStatusChangeListener locusMapStatusListener = new BaiduMap.OnMapStatusChangeListener() {
		@Override
		public void onMapStatusChange(MapStatus status) {
			if (!nodes.isEmpty()) {
				playHandler.sendEmptyMessageDelayed(3, 300);
			}
			// 弹出框可见时随地图移动更新其位置
			if (infoWindow.root.getVisibility() == View.VISIBLE) {
				LatLng position = (LatLng) infoWindow.root.getTag();
				moveInfoWindow(position, false, true);
			}
		}

		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
		}

		@Override
		public void onMapStatusChangeStart(MapStatus status) {
		}
	};
	
	public LocusPlaybackController(MapView mapView, Activity activity) {
		super(mapView,activity);
		
		baiduMap.setOnMapStatusChangeListener(locusMapStatusListener);
	}
	
	/**
	 * Doubles the icon spacing for movetypes 0, 1, 7 and 8. For example, an interval of 2 becomes
	 * 4.
	 */
	private int adjustInterval(int originInterval, int moveType) {
		switch (moveType) {
		case 0:
		case 1:
		case 7:
		case 8:
			originInterval *= 2;
			break;
		}
		return originInterval;
	}
	
	private LocusMarker findNode(LocusResult result) {
		for(int i=0;i<nodes.size();i++){
			if(nodes.get(i).locus==result){
				return nodes.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Walks the nodes group by group and counts each node's offset from the first node of its
	 * group. Offsets that are multiples of the group's adjusted interval get the selected icon;
	 * the rest get the normal icon. For example, with interval 2 and movetype 3, offsets 0, 2 and
	 * 4 are selected and 1 and 3 are normal. Only nodes with a marker and a selected icon change,
	 * and only while in view. The node list must not be empty.
	 */
	private void refreshMarkers(int originInterval) {
		int maxIndex = nodes.get(nodes.size() - 1).iconIndex;
		int index = 0, j = 0, interval = adjustInterval(originInterval, nodes.get(0).locus.movetype);
		LocusMarker node;
		for (int i = 0; i <= maxIndex; i++) {
			for (j = index; j < nodes.size(); j++) {
				node = nodes.get(j);
				if (node.iconIndex != i) {
					// The first node of the next group sets the spacing for that group.
					interval = adjustInterval(originInterval, node.locus.movetype);
					break;
				}

				if (node.marker != null && node.selectedIcon != null) {
					if ((j - index) % interval == 0) {
						if (node.marker.getIcon() != node.selectedIcon && !isOutOfView(node.marker.getPosition())) {
							node.marker.setIcon(node.selectedIcon);
							node.marker.setAnchor(0.5f, 0.865f);
						}
					} else {
						if (node.marker.getIcon() != node.normalIcon && !isOutOfView(node.marker.getPosition())) {
							node.marker.setIcon(node.normalIcon);
							node.marker.setAnchor(0.5f, 0.5f);
						}
					}
				}
			}
			index = j;
		}
	}
	
	private int colorForMoveType(int movetype) {
		// Any movetype not listed below stays magenta.
		int color = Color.argb(255, 255, 0, 255);
		switch (movetype) {
		case 0:
			color = Color.argb(255, 253, 117, 203);
			break;
		case 1:
			color = Color.argb(255, 133, 231, 1);
			break;
		case 2:
			color = Color.argb(255, 248, 185, 2);
			break;
		case 3:
			color = Color.argb(255, 46, 48, 148);
			break;
		case 4:
			color = Color.argb(255, 255, 41, 19);
			break;
		case 7:
			color = Color.argb(255, 0, 198, 255);
			break;
		case 8:
			color = Color.argb(255, 0, 179, 134);
			break;
		}
		return color;
	}
	
	@Override
	protected void drawTrail(LocusResult item) {
		// The first point has no predecessor, so no segment is drawn for it. Each segment takes
		// its start point's movetype color. zIndex 1 keeps lines below markers, which start at 2.
		if (item.pre == null) {
			return;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(item.latlng);
		points.add(item.pre.latlng);
		OverlayOptions options = new PolylineOptions().color(colorForMoveType(item.pre.movetype)).points(points).width(6).zIndex(1);
		if (!released) {
			baiduMap.addOverlay(options);
		}
	}
	
	protected void addMarker(LocusResult item, BitmapDescriptor icon, int zIndex, float rotate, float anchorX, float anchorY) {
		// An interior point that starts a new movetype run shows that run's icon, anchored near
		// its bottom.
		if (item.isFirst && item.pre != null && item.next != null) {
			BitmapDescriptor moveTypeIcon = MarkerIconCache.moveTypeIcon(item.movetype);
			if (moveTypeIcon != null) {
				icon = moveTypeIcon;
				anchorX = 0.5f;
				anchorY = 0.865f;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable("extra", item);
		MarkerOptions options = new MarkerOptions().position(item.latlng).extraInfo(bundle).icon(icon).anchor(anchorX, anchorY).zIndex(zIndex).rotate(rotate);
		// The point is recorded as drawn even after release, when no overlay is added.
		drawnPoints.add(item);
		
		Marker marker;
		LocusMarker node;
		if (!released) {
			marker = (Marker) baiduMap.addOverlay(options);
			node = findNode(item);
			if (node != null) {
				 node.normalIcon = icon;
				 // Only interior points that do not start a run get a selected icon. Endpoints and
				 // run starts keep null, so refreshMarkers never swaps them.
				 if (!item.isFirst && item.pre != null && item.next != null) {
					 node.selectedIcon = MarkerIconCache.moveTypeIcon(item.movetype); 
				 }else{
					 node.selectedIcon =null;
				 }
				 node.marker = marker;
			}
		}
	}
	
	@Override
	public void drawLocus(List<LocusResult> locusList, boolean showPolyline, SeekBar progressBar, ImageView playButton,
			ImageView previous, ImageView next) {
		// Calls made while playing are ignored. With no current point and not at the end, a new
		// track is loaded and started. At the end, the loaded track is redrawn from its start.
		// Otherwise playback resumes from currentPoint.
		if (playing) {
			return;
		}
		hideInfoWindow();
		if (currentPoint == null && !atEnd) {
			this.showPolyline = showPolyline;
			this.locusList = locusList;
			this.progressBar = progressBar;
			this.playButton = playButton;
			progressBar.setMax(this.locusList.size());
			// Clearing nodes first keeps linkLocusPoints from appending a second copy of the
			// track.
			clearOverlays();
			drawnPoints.clear();
			linkLocusPoints(this.locusList);
			currentPoint = this.locusList.get(0);
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15));
		}
		if (atEnd) {
			nextZIndex = 2;
			currentPoint = this.locusList.get(0);
			playHandler.removeMessages(1);
			clearOverlays();
			drawnPoints.clear();
			linkLocusPoints(this.locusList);
			atEnd = false;
		}
		this.playButton.setBackgroundResource(R.drawable.stop_select);
		playing = true;
		playThread = new Thread() {
			public void run() {
				// Posts the current point as message 0 and advances before sleeping one second, so
				// a resumed run continues at the next undrawn point.
				do{
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = currentPoint;
					currentPoint = currentPoint.next;
					playHandler.sendMessage(msg);
					if(!playing){
						break;
					}
					SystemClock.sleep(1000);
				}while(currentPoint!=null&&playing&&playThread==this);
				// Only the thread still in charge clears playing, so a replaced thread cannot stop
				// the newer one.
				if (playThread == this) {
					playing = false;
				}
			}
		};
		playThread.start();
	}

	@Override
	protected void addLocusMarker(LocusResult item, boolean fromPlayback) {
		BitmapDescriptor icon;
		int zIndex;
		float rotateAngle = 0, anchorY = 0.807f;
		// Start and end markers take zIndex 999 and 1000. Interior markers take rising values from
		// nextZIndex, so later points sit above earlier ones.
		if (item.pre == null) {
			icon = MarkerIconCache.startPointIconForType(item.movetype);
			zIndex = 999;
		} else if (item.next == null) {
			icon = MarkerIconCache.endPointIconForType(item.movetype);
			zIndex = 1000;
		} else {
			zIndex = nextZIndex++;
			if (item.positiontype == 1) {
				icon = MarkerIconCache.defaultIconForType(item.movetype);
			} else {
				icon = MarkerIconCache.bluePointIcon();
			}
			// A rotate of 361 is replaced by the bearing toward the next point and stored on the
			// item, so it is computed once.
			if (item.rotate == 361f) {
				item.rotate = MapUtils.bearingBetween(item, item.next);
			}
			rotateAngle = item.rotate;
			anchorY = 0.5f;
		}
		
		addMarker(item, icon, zIndex, rotateAngle, 0.5f, anchorY);
		if (showPolyline) {
			drawTrail(item);
		}
		// A point outside the view pans the map to it, which fires the status listener. Otherwise
		// a playback step refreshes the icons directly.
		if (isOutOfView(item.latlng)) {
			MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(item.latlng);
			baiduMap.animateMapStatus(statusUpdate);
			
		} else if (fromPlayback) {
			refreshMarkerIcons();
		}
	}
	
	@Override
	protected void linkLocusPoints(List<LocusResult> locusList) {
		LocusResult current;
		int iconIndex = 0;
		for (int i = 0; i < locusList.size(); i++) {
			current = locusList.get(i);
			// A point whose baidulat is zero is placed at the current map center. Coordinates are
			// in millionths of a degree, so 39915000 becomes 39.915.
			if (current.baidulat == 0) {
				current.latlng = baiduMap.getMapStatus().target;
			} else {
				current.latlng = new LatLng(current.baidulat / 1e6, current.baidulng / 1e6);
			}

			LocusMarker node = new LocusMarker();
			node.locus = current;
			node.iconIndex = iconIndex;
			nodes.add(node);

			if (i != 0) {
				current.pre = locusList.get(i - 1);
			}
			if (i != locusList.size() - 1) {
				current.next = locusList.get(i + 1);
				// A movetype change starts a new group at the next point. For example, movetypes
				// 1, 1, 3 give iconIndex 0, 0, 1 and flag the third point as first.
				if (current.movetype != current.next.movetype) {
					iconIndex++;
					current.next.isFirst = true;
				}
			}
		}
	}
	
	@Override
	protected void refreshMarkerIcons() {
		if (nodes.isEmpty()) {
			return;
		}
		lastUpdateTime[1] = System.currentTimeMillis();
		// Calls within 500 ms of the last refresh that ran do nothing.
		if (lastUpdateTime[1] - lastUpdateTime[0] < 500) {
			return;
		}
		lastUpdateTime[0] = lastUpdateTime[1];
		
		MapStatus status = baiduMap.getMapStatus();
		// At zoom 16 or below, enlarged icons are reset once; iconsEnlarged prevents repeating the
		// reset.
		if (status.zoom <= 16f) {
			if (iconsEnlarged) {
				for (LocusMarker node : nodes) {
					if (node.marker != null && (node.marker.getIcon() != node.normalIcon)) {
						node.marker.setIcon(node.normalIcon);
						node.marker.setAnchor(0.5f, 0.5f);
					}
				}
				iconsEnlarged = false;
			}
		} else {
			// Below zoom 17 every 4th point is selected, below 18 every 2nd, otherwise every
			// point. For example, zoom 17.5 gives 2, which movetype 0 doubles to 4.
			int interval = (status.zoom < 17 ? 4 : (status.zoom < 18 ? 2 : 1));
			refreshMarkers(interval);
			iconsEnlarged = true;
		}
	}
	
	@Override
	public void clearOverlays() {
		// After release the map is left alone, but the zIndex numbering is still reset and the
		// info window hidden.
		if (!released) {
			baiduMap.clear();
			nodes.clear();
		}
		nextZIndex = 2;
		hideInfoWindow();
	}
	
}
