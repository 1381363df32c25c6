/*
 * Hosts the fence editor and passes every lifecycle call to a SafetyEditViewController, chosen in
 * onCreate from MapFragment.mapType: DefaultViewController for 1, GSEViewController otherwise.
 * Controllers call requestLocation, and resultHandler sends the parsed LocationResult back to
 * them. When a child started with request code 10087 finishes with 10088, this activity returns
 * 10087, which makes SafetyActivity reload its list.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.net.LocationParams;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.viewcontroller.DefaultViewController;
import com.selravan.kidsys.extra.viewcontroller.GSEViewController;
import com.selravan.kidsys.extra.viewcontroller.SafetyEditViewController;
import com.selravan.kidsys.fragment.MapFragment;

public class SafetyEditActivity extends AutoLoginActivity {

    private ResultHandler resultHandler = new ResultHandler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // Reply to requestLocation. A non-zero result code is ignored, and
            // onSwitchResult(false) runs after every reply: success, error or no connection.
            case 1008:
                String json = (String) msg.obj;
                if (json != null) {
                    int resultcode = NetworkHelper.getResultCode(json);
                    if (resultcode == 0) {
                        LocationResult result = NetworkHelper.parseResult(LocationResult.class, json);
                        viewController.onLocationResult(result);
                    }
                } else {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                }
                viewController.onSwitchResult(false);

                break;
            }

        }
    };

    private SafetyEditViewController viewController;

    /**
     * Returns the handler that receives the 1008 location replies.
     */
    public Handler getHandler() {
        return resultHandler;
    }

    public void requestLocation(LocationParams parms) {
        NetworkHelper.requestIfEnabled(resultHandler, parms, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10087
                && resultCode == 10088) {
            setResult(10087);
            finish();
        }
        // 0 is Activity.RESULT_CANCELED, and picked coordinates are read only with that code. A
        // missing key reads as 0.0.
        if (resultCode == 0 && requestCode == 100) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    double latitude = extras.getDouble("latitude");
                    double longitude = extras.getDouble("longitude");
                    viewController.onLocationChanged(latitude, longitude);
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller must exist before any other lifecycle method runs, because each of them
        // calls it without a null check.
        int mapType = MapFragment.mapType;
        if (mapType == 1) {
            viewController = new DefaultViewController(this);
        } else {
            viewController = new GSEViewController(this);
        }
        viewController.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the handler's cancelled flag before the controller is torn down.
        resultHandler.cancelled = true;
        viewController.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        viewController.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewController.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewController.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewController.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        viewController.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewController.onStop();
    }

}
