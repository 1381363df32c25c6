// Stand-in for the Baidu map SDK: com.baidu.mapapi.utils.CoordinateConverter. The app only
// declares a field of this type and never converts through it (MapUtils does its own
// conversion), so the stand-in has no members.
package com.baidu.mapapi.utils;

public final class CoordinateConverter {
	private CoordinateConverter() {
	}
}
