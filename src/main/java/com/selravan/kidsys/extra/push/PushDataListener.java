/*
 * Callbacks for push results: a terminal read result, a bare refresh, and a kicked-user record.
 */
package com.selravan.kidsys.extra.push;

import com.selravan.kidsys.extra.net.TerminalReadResult;
import com.selravan.kidsys.extra.net.UserReadResult;

public interface PushDataListener {
    public void onTerminalRead(TerminalReadResult result);
    
    public void onRefresh();
    
    public void onKickUser(UserReadResult.KickUser user);
    
}
