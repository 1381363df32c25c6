/*
 * Base controller for the safety-settings edit screen. The constructor loads the metre unit,
 * dimension labels and status messages from resources once, into final fields for subclasses.
 * Lifecycle methods and the location, location-result and switch hooks are empty defaults to
 * override. requestLocation and getHandler forward to the owning activity.
 */
package com.selravan.kidsys.extra.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.SafetyEditActivity;
import com.selravan.kidsys.extra.net.LocationParams;
import com.selravan.kidsys.extra.net.LocationResult;

//安全管家 ， 安全设置界面   UI 控制基类
public class SafetyEditViewController extends BaseViewController {
	
	protected final String meterUnit = "m";
	protected final String diameterLabel, lengthLabel, widthLabel;
	protected final String locationSuccessMsg, watchLocationSuccessMsg,  loadingAddressMsg ;
	protected final String openWatchMsg;

	/**
	 * Accepts any Activity, but requestLocation and getHandler cast it to SafetyEditActivity, so
	 * those two need that type or they throw ClassCastException.
	 */
	public SafetyEditViewController(Activity activity, int layoutId) {
		super(activity, layoutId);
		
		diameterLabel = activity.getString(R.string.diameter);
		lengthLabel = activity.getString(R.string.length);
		widthLabel = activity.getString(R.string.width);
		locationSuccessMsg = activity.getString(R.string.get_location_success);
		watchLocationSuccessMsg = activity.getString(R.string.get_watch_location_success);
		loadingAddressMsg = activity.getString(R.string.loading_address);
		openWatchMsg = activity.getString(R.string.open_watch);
	}
	
	public void onCreate(Bundle savedInstanceState) {

	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void onDestroy() {

	}

	public void onSaveInstanceState(Bundle outState) {

	}

	public void onLowMemory() {

	}

	public void onStart() {

	}

	public void onStop() {

	}
	
	public void onLocationChanged(double lat, double lng){
		
	}
	
	public void onLocationResult(LocationResult result){
		
	}
	
	//代理activity的定位请求
	protected void requestLocation(LocationParams params) {
		((SafetyEditActivity) activity).requestLocation(params);
	}
	
	public void onSwitchResult(boolean success){
		
	}
	
	//扩展实现
	protected Handler getHandler() {
		return ((SafetyEditActivity) activity).getHandler();
	}

}
