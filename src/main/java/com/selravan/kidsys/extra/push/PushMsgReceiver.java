/*
 * Receives push SDK broadcasts and passes them on by starting MainService with a type extra that
 * names the event. Action 10001 starts it with type 1044 and no payload; action 10002 sends the
 * SDK client id as userId with type 1040.
 */
package com.selravan.kidsys.extra.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selravan.kidsys.extra.Logger;
import com.igexin.sdk.PushReceiver;

public class PushMsgReceiver extends PushReceiver {
	
	public static StringBuilder payloadData = new StringBuilder();
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Logger.getGroupLogger().logInfo("收到消息");
        // An absent action reads as 0 and falls to default, so such broadcasts are only logged.
        switch (bundle.getInt("action")) {
        case 10001:
            // 获取透传数据
        	Logger.getGroupLogger().logInfo("获取透传数据");
        	Intent i = new Intent(context,MainService.class);
        	i.putExtra("type", 1044);
        	context.startService(i);
        	
            break;

        case 10002:
            // 获取ClientID(CID)
            String clientid = bundle.getString("clientid");
            Intent tintent = new Intent(context,MainService.class);
            tintent.putExtra("type", 1040);
            tintent.putExtra("userId", clientid);
            context.startService(tintent);
            break;
        default:
            break;
        }
    }
}
