package com.selravan.kidsys.extra.pedometer;

import android.content.Context;
import android.view.View;

public abstract class BasePage {
	protected Context context;
	protected View view;

	public BasePage (Context context) {
		this.context = context;
		// The constructor calls the subclass's createView() before the subclass's own fields are
		// set, so createView may rely only on context.
		this.view = createView();
	}

	/**
	 * 初始化界面
	 */
	public abstract View createView();

	public String getTitle () {
		return "";
	}
	
	public void release () {

	}

	public View getView () {
        return view;
    }
}
