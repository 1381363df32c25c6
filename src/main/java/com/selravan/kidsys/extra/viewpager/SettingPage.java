package com.selravan.kidsys.extra.viewpager;

/**
 * A page with actions only the watch's admin may use.
 */
public abstract class SettingPage extends PagerItem {

	/** isOwner 1 shows the admin-only actions, anything else hides them. */
	public abstract void setMode(int isOwner);
}
