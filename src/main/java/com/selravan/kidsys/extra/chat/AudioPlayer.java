/*
 * Contract for playing one audio file and reporting its playback events.
 */
package com.selravan.kidsys.extra.chat;

public interface AudioPlayer {
	void setPlayerListener(PlayerListener listener);

	void play(String filePath);

	void release();

	void stop();

	String getPath();
}
