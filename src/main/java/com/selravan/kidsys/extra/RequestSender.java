package com.selravan.kidsys.extra;

import android.content.Context;

import com.selravan.kidsys.extra.net.HeartParams;
import com.selravan.kidsys.extra.net.LocationActiveParams;
import com.selravan.kidsys.extra.net.SyncTimeParams;

import java.lang.ref.WeakReference;

public class RequestSender {

    /**
     * Without a network, the callback runs synchronously with code 1 and a null result before this
     * method returns.
     */
    public static void sendLocationActive(LocationRequest2 callback, String account, String terminalId, String param, Context context) {
        if (NetworkHelper.isNetworkAvailable(context)) {
            // A weak reference lets the callback be collected while the request is still in
            // flight.
            WeakReference<LocationRequest2> weakRef = new WeakReference<LocationRequest2>(callback);
            LocationActiveParams params = new LocationActiveParams(account, terminalId, param);
            NetworkHelper.execute(new SocketClient(params.getParams(), weakRef, new HeartParams(account, terminalId)));
        } else {
            callback.onLocationResult(1, null);
        }
    }

    /**
     * Same flow as sendLocationActive, but with sync-time parameters.
     */
    public static void sendSyncTime(LocationRequest2 callback, String account, String terminalId, String param, Context context) {
        if (NetworkHelper.isNetworkAvailable(context)) {
            WeakReference<LocationRequest2> weakRef = new WeakReference<LocationRequest2>(callback);
            SyncTimeParams params = new SyncTimeParams(account, terminalId, param);
            NetworkHelper.execute(new SocketClient(params.getParams(), weakRef, new HeartParams(account, terminalId)));
        } else {
            callback.onLocationResult(1, null);
        }
    }
}
