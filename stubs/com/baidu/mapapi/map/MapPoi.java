// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.MapPoi
// (a labelled place tapped on the base map; the stand-in map has no such labels).
package com.baidu.mapapi.map;

public final class MapPoi {
	private MapPoi() {
	}
}
