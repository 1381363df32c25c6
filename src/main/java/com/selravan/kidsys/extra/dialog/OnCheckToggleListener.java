/*
 * Extends the checked-change listener with two extra callbacks, onUpdate and onIgnore.
 */
package com.selravan.kidsys.extra.dialog;

import android.widget.CompoundButton;

public interface OnCheckToggleListener extends CompoundButton.OnCheckedChangeListener {
	void onUpdate();

	void onIgnore();
}
