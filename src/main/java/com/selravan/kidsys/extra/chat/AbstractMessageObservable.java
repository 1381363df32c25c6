/*
 * Base class for AudioRecorder implementations. It keeps an ordered list of RecorderListener
 * observers and passes each event id to every one of them, with itself as the source. release()
 * drops the observers and then hands media cleanup to the subclass.
 */
package com.selravan.kidsys.extra.chat;

import java.util.ArrayList;

public abstract class AbstractMessageObservable implements AudioRecorder {
    private ArrayList<RecorderListener> observers = new ArrayList<RecorderListener>();

    protected abstract void releaseMedia();

    protected void notifyObservers(int eventId) {
        for (RecorderListener observer : observers) {
            observer.onRecorderEvent(eventId, this);
        }
    }

    @Override
    public void setRecorderListener(RecorderListener observer) {
        // Listeners are added, not replaced, so a listener registered twice is notified twice per
        // event.
        observers.add(observer);
    }

    @Override
    public void release() {
        // Listeners are cleared first, so events raised by releaseMedia() go nowhere.
        observers.clear();
        releaseMedia();
    }
}
