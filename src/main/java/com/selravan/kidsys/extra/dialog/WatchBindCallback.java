/*
 * Single callback for a watch binding, taking four string values.
 */
package com.selravan.kidsys.extra.dialog;

public interface WatchBindCallback {
    void onWatchBind(String name, String unused, String phone, String username);
}
