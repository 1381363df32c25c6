package com.selravan.kidsys.extra.push;

/**
 * What MainService's binder offers its clients: fetch every watch's terminal config, download
 * the app update and tell whether that download is running, and set or clear the listener
 * for push data.
 */
public interface PushCallback {

    public void downloadApk(String url);
    
    public boolean isDownloading();
    public void refreshTerminalConfigs();
    
    public void addListener(PushDataListener listener);
    
    public void removeListener(PushDataListener listener);
}
