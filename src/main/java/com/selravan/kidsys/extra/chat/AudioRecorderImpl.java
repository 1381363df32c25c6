/*
 * Records microphone audio as AMR narrowband into a file the caller chooses, capped at 15 seconds.
 * It reports to observers as numbers: 1 when recording starts, 2 when it is stopped or cancelled,
 * 3 on failure and 4 for MediaRecorder info callbacks. outputPath names the file the recorder
 * still owns. stopAndGetPath hands that file to the caller and clears the field, so releaseMedia
 * no longer deletes it. cancel, releaseMedia and deleteOutputFile delete whatever file the field
 * still names.
 */
package com.selravan.kidsys.extra.chat;

import android.media.MediaRecorder;

import java.io.File;

public class AudioRecorderImpl extends AbstractMessageObservable implements MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener {
	private MediaRecorder mediaRecorder;
	/**
	 * Never cleared once set. After the first failed start, every later start builds a new
	 * MediaRecorder, and a failure there is reported as event 3 without a retry.
	 */
	private boolean retried;
	private String outputPath;

	public AudioRecorderImpl() {
		initRecorder();
	}

	private void initRecorder() {
		releaseMedia();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setOnInfoListener(this);
		mediaRecorder.setOnErrorListener(this);
	}

	private void stopRecording() {
		if (mediaRecorder != null) {
			try {
				// MediaRecorder.stop throws if no valid audio was captured, for example right
				// after start. The error is logged, and the caller still sends its event.
				mediaRecorder.stop();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	@Override
	protected void releaseMedia() {
		if (mediaRecorder != null) {
			mediaRecorder.setOnInfoListener(null);
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.release();
			mediaRecorder = null;
		}
		deleteOutputFile();
	}

	@Override
	public void start(String oPath) {
		if (retried) {
			// initRecorder runs releaseMedia, which deletes the partial file at the outputPath
			// left by the failed attempt before this start sets the path again.
			initRecorder();
		}
		outputPath = oPath;
		mediaRecorder.reset();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setMaxDuration(15000);
		try {
			mediaRecorder.setOutputFile(oPath);
			mediaRecorder.prepare();
			mediaRecorder.start();
			notifyObservers(1);
		} catch (Exception exception) {
			exception.printStackTrace();
			// Retries once with a fresh MediaRecorder; a second failure is logged and reported
			// as event 3.
			if (!retried) {
				retried = true;
				start(oPath);
			} else {
				notifyObservers(3);
				outputPath = null;
			}
		}
	}

	@Override
	public String stopAndGetPath() {
		stopRecording();
		notifyObservers(2);
		String path = outputPath;
		outputPath = null;
		return path;
	}

	@Override
	public void cancel() {
		stopRecording();
		notifyObservers(2);
		deleteOutputFile();
	}

	@Override
	public int getAmplitude() {
		return (mediaRecorder != null) ? mediaRecorder.getMaxAmplitude() : 0;
	}

	@Override
	public String getOutputPath() {
		return outputPath;
	}

	@Override
	public void deleteOutputFile() {
		if (outputPath != null) {
			new File(outputPath).delete();
			outputPath = null;
		}
	}

	@Override
	public void onError(MediaRecorder recorder, int errorCode, int errorInfo) {
		notifyObservers(3);
		outputPath = null;
	}

	@Override
	public void onInfo(MediaRecorder recorder, int errorCode, int errorInfo) {
		notifyObservers(4);
		outputPath = null;
	}
}
