// Stand-in for the Baidu map SDK: com.baidu.mapapi.map.UiSettings (gesture/compass switches).
package com.baidu.mapapi.map;

/**
 * These flags are only stored here; the SDK switches the map's gestures.
 */
public final class UiSettings {
	boolean rotateGestures = true;
	boolean compass = true;
	boolean overlookingGestures = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGestures = enabled;
	}
}
