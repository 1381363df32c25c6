package com.selravan.kidsys.extra.datepicker;

/**
 * 滚轮改变侦听器
 */
public interface OnWheelChangedListener {
	/**
	 * 当前项目已经改变
	 * @param wheel  滚轮
	 * @param oldValue the old value of current item
 * @param newValue the new value of current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
