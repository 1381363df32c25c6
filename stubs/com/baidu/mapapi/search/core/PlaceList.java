// Not part of the Baidu map SDK: the small place list that the stand-ins for its search
// (GeoCoder, PoiSearch) answer from, in place of the SDK's online place database.
// Each place: name, address, latitude, longitude (GCJ-02; handed out in BD-09, the SDK's
// datum), and the kinds of place it is (words a keyword search also matches, in English and
// in the Chinese words the app searches for).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public final class PlaceList {
	private static final Object[][] PLACES = {
			{"Tian'anmen Square", "Dongchang'an Street, Dongcheng District, Beijing", 39.9087, 116.3975, "square landmark"},
			{"Palace Museum", "4 Jingshan Front Street, Dongcheng District, Beijing", 39.9163, 116.3972, "museum landmark"},
			{"Jingshan Park", "44 Jingshan West Street, Xicheng District, Beijing", 39.9242, 116.3967, "park 公园"},
			{"Nanchizi Experimental Primary School", "15 Nanchizi Street, Dongcheng District, Beijing", 39.9135, 116.4032, "school 学校"},
			{"Wangfujing Middle School", "22 Dengshikou Street, Dongcheng District, Beijing", 39.9150, 116.4120, "school 学校"},
			{"Xicheng Foreign Language School", "8 Xirongxian Lane, Xicheng District, Beijing", 39.9120, 116.3720, "school 学校"},
			{"Beiheyan Garden", "31 Beiheyan Street, Dongcheng District, Beijing", 39.9180, 116.4055, "residential compound 小区 home"},
			{"Dengshikou Residence", "57 Dengshikou West Street, Dongcheng District, Beijing", 39.9205, 116.4150, "residential compound 小区 home"},
			{"Chaoyangmen Court", "3 Chaoyangmen South Street, Dongcheng District, Beijing", 39.9240, 116.4330, "residential compound 小区 home"},
			{"Dongdan Hospital", "1 Shuaifuyuan Lane, Dongcheng District, Beijing", 39.9125, 116.4170, "hospital 医院"},
			{"Wangfujing Department Store", "255 Wangfujing Street, Dongcheng District, Beijing", 39.9130, 116.4110, "shopping mall 商场"},
			{"Beijing Railway Station", "13 Maojiawan Lane, Dongcheng District, Beijing", 39.9029, 116.4271, "railway station 火车站"},
			{"The Bund", "Zhongshan East 1st Road, Huangpu District, Shanghai", 31.2400, 121.4900, "landmark"},
			{"Huangpu Central Primary School", "120 Henan Middle Road, Huangpu District, Shanghai", 31.2330, 121.4800, "school 学校"},
			{"People's Square Court", "200 Huangpi North Road, Huangpu District, Shanghai", 31.2320, 121.4720, "residential compound 小区 home"},
			{"Shenzhen Civic Center", "Fuzhong 3rd Road, Futian District, Shenzhen", 22.5440, 114.0590, "landmark"},
			{"Futian Experimental School", "9 Xinzhou Road, Futian District, Shenzhen", 22.5400, 114.0550, "school 学校"},
			{"Lianhua Garden", "18 Hongli Road, Futian District, Shenzhen", 22.5560, 114.0560, "residential compound 小区 home"},
			{"Canton Tower", "222 Yuejiang West Road, Haizhu District, Guangzhou", 23.1066, 113.3245, "landmark"},
			{"Tianhe Primary School", "43 Tianhe East Road, Tianhe District, Guangzhou", 23.1330, 113.3270, "school 学校"},
	};

	private PlaceList() {
	}

	/** Every place as a PoiInfo; kinds[i] holds the kinds of place i. */
	public static List<PoiInfo> places(List<String> kinds) {
		List<PoiInfo> list = new ArrayList<PoiInfo>();
		for (Object[] place : PLACES) {
			PoiInfo info = new PoiInfo();
			info.name = (String) place[0];
			info.address = (String) place[1];
			double[] bd = standin.Geo.gcjToBd((Double) place[2], (Double) place[3]);
			info.location = new LatLng(bd[0], bd[1]);
			list.add(info);
			if (kinds != null) {
				kinds.add((String) place[4]);
			}
		}
		return list;
	}

	/** Address of the place nearest the point within maxMeters of it, or null. */
	public static String addressNear(LatLng point, double maxMeters) {
		String address = null;
		double best = maxMeters;
		for (PoiInfo place : places(null)) {
			double distance = DistanceUtil.getDistance(point, place.location);
			if (distance <= best) {
				best = distance;
				address = place.address;
			}
		}
		return address;
	}
}
