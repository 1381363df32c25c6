package com.selravan.kidsys.extra.push;

/**
 * Hooks for managing the push connection and its data listeners.
 */
public interface PushCallback {

    public void setClientId(String clientId);
    
    public boolean isConnected();
    public void disconnect();
    
    public void addListener(PushDataListener listener);
    
    public void removeListener(PushDataListener listener);
}
