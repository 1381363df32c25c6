package com.selravan.kidsys.extra.datepicker;

/**
 * 滚轮滚动监听器界面
 */
public interface OnWheelScrollListener {
	/**
 * 当滚动开始时
	 * @param wheel the wheel view
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 当滚动完成时
	 * @param wheel the wheel view
	 */
	void onScrollingFinished(WheelView wheel);
}
