// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.OverlayOptions
// (what to draw; BaiduMap.addOverlay turns it into an Overlay it keeps).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	Overlay newOverlay() {
		return new Overlay(this);
	}
}
