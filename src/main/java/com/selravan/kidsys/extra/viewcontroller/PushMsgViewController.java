/*
 * Base controller for the push-message detail screen. It adds empty lifecycle hooks for subclasses
 * to override, an empty onFencingList hook for fence results, and two methods that hand work to
 * the owning PushMsgDetailActivity. The constructor accepts only a PushMsgDetailActivity, and the
 * casts in those methods rely on that.
 */
package com.selravan.kidsys.extra.viewcontroller;

import android.os.Bundle;
import android.os.Handler;

import com.selravan.kidsys.activity.PushMsgDetailActivity;
import com.selravan.kidsys.extra.net.FencingListParams;
import com.selravan.kidsys.extra.net.FencingListResult;

import java.util.List;

public class PushMsgViewController extends BaseViewController {

	public PushMsgViewController(PushMsgDetailActivity activity, int layoutId) {
		super(activity, layoutId);
	}
	
	//代理activity的安全区域列表请求
	protected void requestFencingList(FencingListParams params) {
		((PushMsgDetailActivity) activity).requestFencingList(params);
	}
	
	public void onFencingList(List<FencingListResult> result){
		
	}
	
	//扩展实现
	protected Handler getHandler() {
		return ((PushMsgDetailActivity) activity).getHandler();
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

}
