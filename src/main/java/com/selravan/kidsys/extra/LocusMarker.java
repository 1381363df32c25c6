/*
 * Plain holder linking a map marker to its locus record, its selected and normal icons, and an int
 * index.
 */
package com.selravan.kidsys.extra;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.selravan.kidsys.extra.net.LocusResult;

public class LocusMarker {

    Marker marker;
    LocusResult locus;
    BitmapDescriptor selectedIcon;
    BitmapDescriptor normalIcon;
    int iconIndex;
}
