/*
 * Map helpers shared by the Baidu and Google map screens. They cover coordinate conversion into
 * the offset system used inside China, parsing of encoded coordinates, bearing between two track
 * points, rotation of a locus string, and applying the user's saved map type.
 */
package com.selravan.kidsys.extra;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.net.LocusResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class MapUtils {

    private static CoordinateConverter coordinateConverter = null;

    /**
     * Backs keepLatestTimestamp. It remembers, per key, the largest numeric value seen so far.
     */
    private static HashMap<String, String> addressCache = new HashMap<String, String>();

    public static double baiduXPi;

    static {
        baiduXPi = 52.35987755982988;
    }

    /**
     * Measures the angle from `from` to `to` in degrees on the raw origilat/origilng values. The
     * asin result lies in [-90, 90]. When `to` lies west of `from`, the result is moved into the
     * [-270, -90] range. Worked values: due north gives 90, due east 0, due south -90, due west
     * -180, and north-west (both diffs 1) gives -45-180 = -225.
     */
    public static float bearingBetween(LocusResult from, LocusResult to) {
        double latDiff = to.origilat - from.origilat;
        double lngDiff = from.origilng - to.origilng;
        double distance = Math.sqrt(lngDiff * lngDiff + latDiff * latDiff);
        double angle = Math.asin(latDiff / distance);
        long angleDegrees = Math.round(angle / Math.PI * 180);
        if (lngDiff > 0) {
            return (float) (-angleDegrees - 180);
        }
        return angleDegrees;
    }

    public static int getDefaultMapType(Context context) {
        return 2;
    }

    /**
     * Points outside the rectangle from isOutOfChina are returned unchanged. Points inside it get
     * the transformLatLng offset added to both latitude and longitude.
     */
    public static LatLng toChinaLatLng(double wgsLat, double wgsLng) {
        LatLng result;
        double lat, lng;
        if (isOutOfChina(wgsLat, wgsLng)) {
            lat = wgsLat;
            lng = wgsLng;
            result = new LatLng(lat, lng);
        } else {
            double[] offset = transformLatLng(wgsLat, wgsLng);
            lat = wgsLat + offset[0];
            lng = wgsLng + offset[1];
            result = new LatLng(lat, lng);
        }
        return result;
    }

    /**
     * Treats the input as ';'-separated "a,b" integer pairs and rotates it to start at the pair
     * with the largest a+b, keeping the order around the ring. Ties go to the last such pair
     * because of <=. Example: "1,1;5,5;2,2" has sums 2,10,4, so it becomes "5,5;2,2;1,1". If the
     * maximum is already first, the same string is returned. Parse errors, such as on an empty
     * string, propagate as exceptions.
     */
    public static String rotateToMaxSegment(String locusStr) {
        String[] segments = locusStr.split(";");
        int[] sums = new int[segments.length];
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            String[] parts = segment.split(",");
            int first = Integer.parseInt(parts[0]);
            int second = Integer.parseInt(parts[1]);
            sums[i] = first + second;
        }
        int maxIndex = 0;
        for (int i = 1; i < sums.length; i++) {
            if (sums[maxIndex] <= sums[i]) {
                maxIndex = i;
            }
        }
        if (maxIndex == 0) {
            return locusStr;
        }
        StringBuilder sb = new StringBuilder();
        // Appends the n-1 segments starting at maxIndex. The final append adds the segment just
        // before maxIndex, with no trailing ';'.
        for (int i = 1; i < segments.length; i++) {
            sb.append(segments[(maxIndex + i - 1) % segments.length]).append(";");
        }
        sb.append(segments[(maxIndex + segments.length - 1) % segments.length]);
        return sb.toString();
    }

    /**
     * Stores and returns whichever of the new and cached values is numerically larger. Example:
     * with "200" cached, "150" returns "200" and "300" returns "300". An equal value keeps the new
     * string. If either value fails to parse, the new value wins and replaces the cached one.
     */
    public static String keepLatestTimestamp(String key, String value) {
        String result;
        String existing = addressCache.get(key);
        if (existing != null) {
            try {
                long newTs = Long.parseLong(value);
                long oldTs = Long.parseLong(existing);
                if (newTs < oldTs) {
                    result = existing;
                } else {
                    result = value;
                }
            } catch (Exception e) {
                result = value;
            }
        } else {
            result = value;
        }
        addressCache.put(key, result);
        return result;
    }

    /**
     * The saved type comes from CacheDao under GlobalState.userId, so that field must be set
     * first. A missing entry becomes "", which selects the default case.
     */
    public static void applyBaiduMapSettings(Context context, BaiduMap mBaiduMap) {
        String mapType = CacheDao.queryAccountData(context, GlobalState.userId);
        if (mapType == null) {
            mapType = "";
        }
        applyBaiduMapType(mapType, mBaiduMap);
    }

    /**
     * Same lookup as the Baidu variant. null is replaced with "" before the switch, because
     * switching on a null String throws.
     */
    public static void applyGoogleMapSettings(Context context, GoogleMap mGoogleMap) {
        String mapType = CacheDao.queryAccountData(context, GlobalState.userId);
        if (mapType == null) {
            mapType = "";
        }
        applyGoogleMapType(mapType, mGoogleMap);
    }

    /**
     * "SATELLITE" gives type 2, flat, without buildings. "3D" gives type 1 tilted by -45 with
     * buildings and the overlook gesture on. Any other string gives type 1, flat, without
     * buildings. Rotation and compass are off in all three cases.
     */
    public static void applyBaiduMapType(String mapType, BaiduMap mBaiduMap) {
        switch(mapType) {
            case "SATELLITE":
                mBaiduMap.setMapType(2);
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().overlook(0f).build()));
                mBaiduMap.setBuildingsEnabled(false);
                UiSettings settings2 = mBaiduMap.getUiSettings();
                settings2.setRotateGesturesEnabled(false);
                settings2.setCompassEnabled(false);
                settings2.setOverlookingGesturesEnabled(false);
                break;
            case "3D":
                mBaiduMap.setMapType(1);
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().overlook(-45f).build()));
                mBaiduMap.setBuildingsEnabled(true);
                UiSettings settings3 = mBaiduMap.getUiSettings();
                settings3.setRotateGesturesEnabled(false);
                settings3.setCompassEnabled(false);
                settings3.setOverlookingGesturesEnabled(true);
                break;
            default:
                mBaiduMap.setMapType(1);
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().overlook(0f).build()));
                mBaiduMap.setBuildingsEnabled(false);
                UiSettings settings1 = mBaiduMap.getUiSettings();
                settings1.setRotateGesturesEnabled(false);
                settings1.setCompassEnabled(false);
                settings1.setOverlookingGesturesEnabled(false);
                break;
        }
    }

    public static void applyGoogleMapType(String mapType, GoogleMap mGoogleMap) {
        com.google.android.gms.maps.UiSettings settings = mGoogleMap.getUiSettings();
        // All six setters are called with false before the switch, whatever mapType is.
        settings.f(false);
        settings.c(false);
        settings.b(false);
        settings.e(false);
        settings.a(false);
        settings.d(false);

        // CameraPosition takes (target, zoom, tilt, bearing). Each case keeps position, zoom and
        // bearing, and sets tilt to 45 for "3D" and 0 otherwise.
        switch (mapType) {
            case "SATELLITE":
                mGoogleMap.setMapType(2);
                mGoogleMap.setBuildingsEnabled(false);
                CameraPosition cam = mGoogleMap.getCameraPosition();
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(cam.target, cam.zoom, 0f, cam.bearing)));
                break;
            case "3D":
                mGoogleMap.setMapType(1);
                mGoogleMap.setBuildingsEnabled(true);
                CameraPosition cam2 = mGoogleMap.getCameraPosition();
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(cam2.target, cam2.zoom, 45f, cam2.bearing)));
                break;
            default:
                mGoogleMap.setMapType(1);
                mGoogleMap.setBuildingsEnabled(false);
                CameraPosition cam3 = mGoogleMap.getCameraPosition();
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(cam3.target, cam3.zoom, 0f, cam3.bearing)));
                break;
        }
    }

    /**
     * Expects "lat,lng" in millionths of a degree. For example, "22543096,114057865" becomes
     * 22.543096, 114.057865. A string without a comma throws.
     */
    public static LatLng parseLatLng(String latLngStr) {
        String[] parts = latLngStr.split(",");
        double lat = Double.parseDouble(parts[0]) / 1000000;
        double lng = Double.parseDouble(parts[1]) / 1000000;
        return new LatLng(lat, lng);
    }

    /**
     * A plain rectangle with inclusive bounds. Any point on an edge counts as inside.
     */
    public static boolean isOutOfChina(double lat, double lng) {
        if (lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
            return false;
        }
        return true;
    }

    // Offset in degrees to add to a coordinate inside China
    public static double[] transformLatLng(double lat, double lng) {
        // The raw offsets are computed relative to a reference point at longitude 105 and latitude
        // 35.
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = transformLat(x, y);
        double dLng = transformLng(x, y);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        double factor = 1.0 - magic * (0.006693421622965943 * magic);
        double sqrtFactor = Math.sqrt(factor);
        // The raw values are scaled into degrees using terms that depend on the sine of the
        // latitude. Longitude is further divided by cos(latitude), so the same raw offset yields
        // more degrees of longitude farther from the equator. The result is returned as {dLat,
        // dLng}, the order toChinaLatLng reads.
        dLat = dLat * 180.0 / ((1.0 - 0.006693421622965943) * 6378245.0 / (factor * sqrtFactor) * Math.PI);
        dLng = dLng * 180.0 / (6378245.0 / sqrtFactor * Math.cos(radLat) * Math.PI);
        return new double[] { dLat, dLng };
    }

    /**
     * x is the longitude offset and y the latitude offset from the reference point. The result is
     * a polynomial plus three sine series, each weighted by 2/3.
     */
    private static double transformLat(double x, double y) {
        double result = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return result;
    }

    /**
     * Mirrors transformLat with different coefficients. Its periodic terms use x in the last two
     * series where transformLat uses y.
     */
    private static double transformLng(double x, double y) {
        double result = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return result;
    }
}
