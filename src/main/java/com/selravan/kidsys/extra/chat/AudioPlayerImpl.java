/*
 * Plays one file at a time through a single reused MediaPlayer and reports outcomes to observers
 * as numbers: 1 when playback starts, 2 when it is stopped or finishes, and 3 on any failure.
 * currentPath holds the file being played and is cleared when playback stops, completes or fails,
 * so getPath returns null once playback has ended.
 */
package com.selravan.kidsys.extra.chat;

import android.media.MediaPlayer;

public class AudioPlayerImpl extends AbstractObservable implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private String currentPath;
	private MediaPlayer mediaPlayer;

	public AudioPlayerImpl() {
		initPlayer();
	}

	private void initPlayer() {
		releaseMedia();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	@Override
	protected void releaseMedia() {
		if (mediaPlayer != null) {
			// Listeners are detached before release so that no callback reaches this object
			// afterwards.
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void play(String filePath) {
		currentPath = filePath;
		// reset lets the same MediaPlayer be reused for each file; failures are logged and
		// send the error event.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			notifyObservers(1);
		} catch (Exception exception) {
			exception.printStackTrace();
			currentPath = null;
			notifyObservers(3);
		}
	}

	@Override
	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		notifyObservers(2);
		currentPath = null;
	}

	@Override
	public String getPath() {
		return currentPath;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		notifyObservers(2);
		currentPath = null;
	}

	@Override
	public boolean onError(MediaPlayer player, int errorCode, int errorInfo) {
		notifyObservers(3);
		currentPath = null;
		// Returning false makes MediaPlayer also call onCompletion, so observers get event 2 right
		// after event 3.
		return false;
	}
}
