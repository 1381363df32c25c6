/*
 * Callback receiving a WheelView with its old and new values after a change.
 */
package com.selravan.kidsys.listener;

import com.selravan.kidsys.extra.datepicker.WheelView;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
