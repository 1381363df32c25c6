/*
 * Base for classes that hold an activity's UI logic. The constructor sets the given layout as the
 * activity's content view straight away, so findViewById works from then on. The protected methods
 * forward to the held activity, so subclass code reads as if it were the activity itself.
 */
package com.selravan.kidsys.extra.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

/**
 * UI基类，让activity的代码分离
 */
public abstract class BaseViewController {
	protected Activity activity;

	public BaseViewController(Activity activity, int layoutId) {
		super();
		this.activity = activity;
		activity.setContentView(layoutId);
	}

	//扩展实现
	protected void startService(Intent intent) {
		activity.startService(intent);
	}
	//扩展实现
	protected void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}
	//扩展实现
	protected void startActivity(Intent intent) {
		activity.startActivity(intent);
	}
	//扩展实现
	protected View findViewById(int id) {
		return activity.findViewById(id);
	}
	//扩展实现
	protected String getString(int resid) {
		return activity.getString(resid);
	}
	//扩展实现
	protected Intent getIntent() {
		return activity.getIntent();
	}
	//扩展实现
	protected void finish() {
		activity.finish();
	}
	//扩展实现
	protected Resources getResources() {
		return activity.getResources();
	}
	
}
