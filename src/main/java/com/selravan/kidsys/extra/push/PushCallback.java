package com.selravan.kidsys.extra.push;

/**
 * Hooks for managing the push connection and its data listeners.
 */
public interface PushCallback {

    public void downloadApk(String url);
    
    public boolean isDownloading();
    public void refreshTerminalConfigs();
    
    public void addListener(PushDataListener listener);
    
    public void removeListener(PushDataListener listener);
}
