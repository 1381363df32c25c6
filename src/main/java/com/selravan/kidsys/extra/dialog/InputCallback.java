/*
 * Callback taking an id and content; AddWatchDialog passes empty content.
 */
package com.selravan.kidsys.extra.dialog;

public interface InputCallback {
    void onSubmit(String id, String content);
}
