/*
 * Base class for AudioPlayer implementations. It keeps an ordered list of PlayerListener observers
 * and passes each event id to every one of them, with itself as the source. release() drops the
 * observers and then hands media cleanup to the subclass.
 */
package com.selravan.kidsys.extra.chat;

import java.util.ArrayList;

public abstract class AbstractObservable implements AudioPlayer {
    private ArrayList<PlayerListener> observers = new ArrayList<PlayerListener>();

    protected abstract void releaseMedia();

    protected void notifyObservers(int eventId) {
        for (PlayerListener observer : observers) {
            observer.onPlayerEvent(eventId, this);
        }
    }

    @Override
    public void setPlayerListener(PlayerListener observer) {
        // Listeners are added, not replaced, so a listener registered twice is notified twice per
        // event.
        observers.add(observer);
    }

    @Override
    public void release() {
        // Listeners are dropped before releaseMedia(), so releaseMedia() cannot notify them.
        observers.clear();
        releaseMedia();
    }
}
