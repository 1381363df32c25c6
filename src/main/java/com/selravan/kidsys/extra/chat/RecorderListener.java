/*
 * Receives a numeric recording event code and the recorder that raised it.
 */
package com.selravan.kidsys.extra.chat;

public interface RecorderListener {
	void onRecorderEvent(int eventType, AudioRecorder recorderObject);
}
