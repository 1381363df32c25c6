/*
 * Callback with one onUpdate hook that carries no data.
 */
package com.selravan.kidsys.extra.push;

public interface PushRefreshListener {

    public void onUpdate();
}
