package com.igexin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the igexin (getui) push SDK's PushReceiver, the broadcast receiver the SDK hands
 * its events to. Own code written from the app's one caller (extra.push.PushMsgReceiver).
 * There is no push SDK here: nothing is sent by itself. A test or the start delivers an event by
 * sending the app's receiver a broadcast with the extras the SDK would put in: int "action"
 * (10001 = pass-through message arrived, 10002 = client id) and, for 10002, String "clientid".
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
