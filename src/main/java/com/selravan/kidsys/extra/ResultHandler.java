/*
 * Handler with a public cancelled flag, which SocketRequestTask checks before connecting and again
 * before delivering.
 */
package com.selravan.kidsys.extra;

import android.os.Handler;

public class ResultHandler extends Handler {

    public boolean cancelled;

    public ResultHandler() {
        super();
    }
}
