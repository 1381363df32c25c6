/*
 * Callbacks for the start and the end of a WheelView's scrolling.
 */
package com.selravan.kidsys.listener;

import com.selravan.kidsys.extra.datepicker.WheelView;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
