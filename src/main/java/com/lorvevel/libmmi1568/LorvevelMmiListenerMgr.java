/*
 * Stores listeners in a concurrent map keyed by device address and passes each setting value on
 * unchanged. No method here removes a listener, so a stored one keeps hearing every notification.
 * Iteration over a ConcurrentHashMap is weakly consistent: a listener added on another thread
 * during a broadcast may or may not be called, and no ConcurrentModificationException is thrown.
 */
package com.lorvevel.libmmi1568;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps at most one listener per address and broadcasts each 1568 event to all of them.
 */
public class LorvevelMmiListenerMgr {
    private static final String TAG = "LorvevelMmiListenerMgr1568";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, LorvevelMmiListener1568> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * The first listener for an address wins; a null address or listener is ignored.
     */
    public final void addListener(String address, LorvevelMmiListener1568 listener) {
        if (address == null || listener == null) {
            return;
        }
        // putIfAbsent returns null only when the address had no listener yet. A second listener
        // for the same address is dropped silently and is not logged.
        if (mAddrListenerMap.putIfAbsent(address, listener) == null) {
            gLogger.d(TAG, "addListener: tag = " + address);
        }
    }

    public final void notifyGameMicVolume(byte volume) {
        // Listeners are called in the map's hash order, not in the order they were added. With no
        // listeners, nothing happens.
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            listener.notifyGameMicVolume(volume);
        }
    }

    public final void notifyIrOnOff(byte onOff) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            listener.notifyIrOnOff(onOff);
        }
    }

    public final void notifyLeAudioState(byte state) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            listener.notifyLeAudioState(state);
        }
    }

    public final void notifySetShareModeStatus(byte status) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            listener.notifySetShareModeStatus(status);
        }
    }

    public final void notifySidetoneLevel(short level) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            listener.notifySidetoneLevel(level);
        }
    }

    public final void notifySidetoneState(byte state) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            listener.notifySidetoneState(state);
        }
    }

    public final void notifyTouchOnOff(byte onOff) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            listener.notifyTouchOnOff(onOff);
        }
    }
}
