package com.selravan.kidsys.listener;

import com.selravan.kidsys.view.WheelView;

/**
 * Each started call is paired with a finished call for the same wheel.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
