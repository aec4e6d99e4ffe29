package com.lorvevel.sdk.api.device;

/**
 * Connection policy of a device, set by subclasses: scan window and interval after the first
 * scan, connect timeout, retries on failure and the delay from unplug to offline, all in
 * milliseconds except the retry count.
 */
public class ApiStrategy {
    /**
     * Every field stays 0 until its setter is called. No setter checks the sign or the range of
     * its value.
     */
    private int mNextScanWindow;
    private int mNextScanInterval;
    private int mConnectTimeout;
    private int mMaxRetryOnFail;
    private int mOfflineTimeout;

    public ApiStrategy() {
    }

    /**
     * Applies only after the first scan. The first scan's own window is not set here.
     */
    public void setNextScanWindow(int ms) {
        mNextScanWindow = ms;
    }

    public void setNextScanInterval(int ms) {
        mNextScanInterval = ms;
    }

    public void setConnectTimeout(int ms) {
        mConnectTimeout = ms;
    }

    public void setMaxRetryOnFail(int count) {
        mMaxRetryOnFail = count;
    }

    public void setOfflineTimeout(int ms) {
        mOfflineTimeout = ms;
    }
}
