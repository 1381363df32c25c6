// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.offline.MKOLUpdateElement
// (a city's offline map that was started: download percentage, newer version flag).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	/** Downloaded share in percent, 100 = complete. */
	public int ratio;
	/** A newer version of a complete map can be downloaded. */
	public boolean update;

	MKOLUpdateElement(int cityID, String cityName) {
		this.cityID = cityID;
		this.cityName = cityName;
	}
}
