/*
 * Shows a pushed-message detail through a map view controller, which is BaiduMapViewController
 * when MapFragment.mapType is 1 and GPMDViewController otherwise. Every lifecycle callback is
 * forwarded to that controller. Fencing-list requests go out through requestFencingList, and a
 * response with result code zero is parsed into a list that is handed back via onFencingList.
 */
package com.selravan.kidsys.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.net.FencingListParams;
import com.selravan.kidsys.extra.net.FencingListResult;
import com.selravan.kidsys.extra.viewcontroller.BaiduMapViewController;
import com.selravan.kidsys.extra.viewcontroller.GPMDViewController;
import com.selravan.kidsys.extra.viewcontroller.PushMsgViewController;
import com.selravan.kidsys.fragment.MapFragment;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PushMsgDetailActivity extends AutoLoginActivity {

	private PushMsgViewController viewController;

	private ResultHandler handler = new ResultHandler() {

		@Override
		public void handleMessage(Message msg) {
			String result = null;
			switch (msg.what) {
			case 1010:
				result = (String) msg.obj;
				if (result != null) {
					if (NetworkHelper.getResultCode(result) == 0) {
						// The anonymous TypeToken subclass keeps the generic
						// List<FencingListResult> type for Gson, which erasure would otherwise
						// lose.
						Type type = new TypeToken<List<FencingListResult>>() {
						}.getType();
						List<FencingListResult> fencingList = NetworkHelper
								.parseResult(type, result);
						// A non-zero result code falls through silently, with no toast and no
						// callback to the controller.
						viewController.onFencingList(fencingList);
					}
				} else
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.app_no_connection));
				break;

			}
		}
	};

	/**
	 * Returns the same handler that requestFencingList passes to NetworkHelper.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void requestFencingList(FencingListParams params) {
		NetworkHelper.requestIfEnabled(handler, params, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller is chosen once per activity, so a change to mapType takes effect only for
		// newly created screens.
		if (MapFragment.mapType == 1)
			viewController = new BaiduMapViewController(this);
		else
			viewController = new GPMDViewController(this);
		viewController.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cancelled flag is set before the controller is torn down.
		handler.cancelled = true;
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
