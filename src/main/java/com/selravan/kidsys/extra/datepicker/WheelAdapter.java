package com.selravan.kidsys.extra.datepicker;

/**
 * 滚轮适配器接口
 */
public interface WheelAdapter {

	/**
	 * 获得项目数量
 * @return the count of the wheel items
	 */
	int getItemsCount();
	
	/**
	 * 返回指定的滚轮布局项
	 * @param index 滚轮布局项索引
	 * @return  滚轮布局项文本
	 */
	String getItem(int index);
	
	/**
	 * 返回滚轮项最大长度
	 * @return the maximum length of wheel item
	 */
	int getMaximumLength();
}
