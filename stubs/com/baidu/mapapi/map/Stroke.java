// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.Stroke (outline width and colour).
package com.baidu.mapapi.map;

public final class Stroke {
	final int width;
	final int color;

	public Stroke(int width, int color) {
		this.width = width;
		this.color = color;
	}
}
