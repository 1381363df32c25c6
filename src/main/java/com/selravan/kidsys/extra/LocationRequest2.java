/*
 * Base for a pending location request on one terminal. It combines a countdown of ticks with a
 * status code and an abstract result callback that subclasses implement.
 */
package com.selravan.kidsys.extra;

import com.selravan.kidsys.extra.net.LocationResult;

public abstract class LocationRequest2 {

    public boolean isActive;

    private int remainingTicks;

    private int status;

    public String terminalId;

    public boolean isPending;

    /**
     * A new request starts active with status -1 and 10 ticks left.
     */
    public LocationRequest2(String terminalId) {
        this.isActive = true;
        this.status = -1;
        this.remainingTicks = 10;
        this.terminalId = terminalId;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int code) {
        this.status = code;
    }

    /**
     * RequestSender calls this with code 1 and a null result when no network is available.
     */
    public abstract void onLocationResult(int code, LocationResult result);

    /**
     * Restores the constructor state for reuse with another terminal and also clears isPending.
     */
    public void reset(String terminalId) {
        this.remainingTicks = 10;
        this.terminalId = terminalId;
        this.isActive = true;
        this.status = -1;
        this.isPending = false;
    }

    /**
     * After this, the next tick drops the count to -1 and reports expiry.
     */
    public void expire() {
        this.remainingTicks = 0;
    }

    public void extendTimeout() {
        this.remainingTicks += 90;
    }

    public int getRemainingTicks() {
        return this.remainingTicks;
    }

    /**
     * Returns true once the count goes below zero. Starting from 10, the first ten calls return
     * false and the eleventh returns true; each extendTimeout adds 90 more calls.
     */
    public synchronized boolean tick() {
        this.remainingTicks -= 1;
        return this.remainingTicks < 0;
    }
}
