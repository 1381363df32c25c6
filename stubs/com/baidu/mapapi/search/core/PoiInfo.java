// Stand-in for the Baidu map SDK: com.baidu.mapapi.search.core.PoiInfo (one place found).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/**
 * Only three fields here; the SDK's PoiInfo carries more, such as uid and city.
 */
public class PoiInfo {
	public String name;
	public String address;
	public LatLng location;
}
