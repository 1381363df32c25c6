// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.Overlay (a drawn item kept by BaiduMap).
package com.baidu.mapapi.map;

public class Overlay {
	private final OverlayOptions options;

	Overlay(OverlayOptions options) {
		this.options = options;
	}

	/** The options this overlay was drawn from (read by tests). */
	public OverlayOptions getOptions() {
		return options;
	}
}
