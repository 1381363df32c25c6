// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.offline.MKOfflineMapListener.
// type 0: state = id of the city whose download moved on;
// type 6: state = id of a city with a newer map (the stand-in has no newer maps).
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
