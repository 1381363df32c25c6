// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.Marker (a placed marker; its
// icon, anchor and extra data can change after it is placed).
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private final LatLng position;
	private Bundle extraInfo;
	private BitmapDescriptor icon;
	float anchorX;
	float anchorY;
	final int zIndex;

	Marker(MarkerOptions options) {
		super(options);
		position = options.position;
		extraInfo = options.extraInfo;
		icon = options.icon;
		anchorX = options.anchorX;
		anchorY = options.anchorY;
		zIndex = options.zIndex;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setAnchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}
}
