/*
 * Receives a numeric playback event code and the player that raised it.
 */
package com.selravan.kidsys.extra.chat;

public interface PlayerListener {
	void onPlayerEvent(int eventType, AudioPlayer playerObject);
}
