/*
 * Records audio to a file, reports its level, and hands over or deletes it.
 */
package com.selravan.kidsys.extra.chat;

public interface AudioRecorder {
	void setRecorderListener(RecorderListener listener);

	void start(String outputPath);

	void release();

	String stopAndGetPath();

	void cancel();

	int getAmplitude();

	String getOutputPath();

	void deleteOutputFile();
}
