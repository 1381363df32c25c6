/*
 * Sends a location-activate request or a time-sync request for one terminal. Each method first
 * checks connectivity through NetworkHelper. When there is no network, the callback runs at once
 * on the calling thread with code 1 and a null result. Otherwise NetworkHelper.execute receives a
 * SocketClient built from the request's parameter string and a weak reference to the callback. It
 * also receives a HeartParams built from the same user key and id.
 */
package com.selravan.kidsys.extra;

import android.content.Context;

import com.selravan.kidsys.extra.net.HeartParams;
import com.selravan.kidsys.extra.net.LocationActiveParams;
import com.selravan.kidsys.extra.net.SyncTimeParams;

import java.lang.ref.WeakReference;

public class RequestSender {

    public static void sendLocationActive(LocationRequest2 callback, String userKey, String userId, String terminalId, Context context) {
        if (NetworkHelper.isNetworkAvailable(context)) {
            // Holding the callback weakly lets it be garbage collected if nothing else references
            // it while the request is in flight.
            WeakReference<LocationRequest2> weakRef = new WeakReference<LocationRequest2>(callback);
            LocationActiveParams params = new LocationActiveParams(userKey, userId, terminalId);
            NetworkHelper.execute(new SocketClient(params.getParams(), weakRef, new HeartParams(userKey, userId)));
        } else {
            callback.onLocationResult(1, null);
        }
    }

    /**
     * Identical flow to sendLocationActive; only the parameter object differs.
     */
    public static void sendSyncTime(LocationRequest2 callback, String userKey, String userId, String terminalId, Context context) {
        if (NetworkHelper.isNetworkAvailable(context)) {
            WeakReference<LocationRequest2> weakRef = new WeakReference<LocationRequest2>(callback);
            SyncTimeParams params = new SyncTimeParams(userKey, userId, terminalId);
            NetworkHelper.execute(new SocketClient(params.getParams(), weakRef, new HeartParams(userKey, userId)));
        } else {
            callback.onLocationResult(1, null);
        }
    }
}
