/*
 * A lazily created singleton holds the list; each screen calls addActivity when it is created and
 * removeActivity when it is destroyed, and finishAll finishes every entry still held, then empties
 * the list.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities that registered themselves, so that logout can close them all.
 */
public class ActivityManager2 {
	private static ActivityManager2 instance;
	private List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityManager2 getInstance() {
		if (instance == null) {
			instance = new ActivityManager2();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishAll() {
		// Loops over a copy, so any removal made while the screens finish cannot disturb the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
