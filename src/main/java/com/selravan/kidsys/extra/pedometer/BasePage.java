package com.selravan.kidsys.extra.pedometer;

import android.content.Context;
import android.view.View;

public abstract class BasePage {
	protected Context context;
	protected View view;

	public BasePage (Context context) {
		this.context = context;
		// The constructor calls the subclass's clearMap() before the subclass's own fields are
		// set, so clearMap may rely only on context.
		this.view = clearMap();
	}

	/**
	 * 初始化界面
	 */
	public abstract View clearMap();

	public String getTitle () {
		return "";
	}
	
	public void release () {

	}

	public View hideLoading () {
        return view;
    }
}
