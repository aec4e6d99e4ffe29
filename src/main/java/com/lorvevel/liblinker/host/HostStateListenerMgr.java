/*
 * Keeps state listeners under unique names and broadcasts connection events to all of them; in
 * this code the callers are GeneralHost's state machine callbacks and connect(). Each broadcast
 * logs the event, then calls every listener while holding the manager's lock, so registration and
 * removal wait until the broadcast finishes. Listener exceptions are not caught here and pass back
 * to whoever raised the event.
 */
package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostStateListenerMgr {
    static final String TAG = "HostStateListenerMgr";
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, HostStateListener> mNameListenerMap = new ConcurrentHashMap<>();

    /**
     * Returns false for a null name or listener, or when the name is already taken; the first
     * listener registered under a name stays.
     */
    public final boolean addListener(String name, HostStateListener listener) {
        synchronized (this) {
            if (name == null || listener == null) {
                return false;
            }

            if (mNameListenerMap.containsKey(name)) {
                return false;
            } else {
                mNameListenerMap.put(name, listener);
                gLogger.d(TAG,"state = Listener added: "+name);
                return true;
            }
        }
    }

    /**
     * Returns false when the name is null or not registered, so a caller can tell whether anything
     * was removed.
     */
    public final boolean removeListener(String name) {
        synchronized (this) {
            if (name == null) {
                return false;
            }

            if (mNameListenerMap.containsKey(name) == false) {
                return false;
            } else {
                mNameListenerMap.remove(name);
                gLogger.d(TAG,"state = Listener removed: "+name);
                return true;
            }
        }
    }

    /**
     * Always returns true; because it takes the lock, a broadcast in progress finishes before the
     * map is emptied.
     */
    public final boolean clearAllListener() {
        gLogger.d(TAG,"function = clearAllListener()");
        synchronized (this) {
            mNameListenerMap.clear();
        }
        return true;
    }

    // set logger -------------------------------------------------------------------
    public final void setLogger(LorvevelLogger logger) {
        gLogger = logger;
    }

    // host event trigger callback tunnel ----------------------------------
    public final void onHostConnected() {
        gLogger.d(TAG,"function = onHostConnected()");
        synchronized (this) {
            // Iteration follows ConcurrentHashMap order, not the order in which listeners were
            // added.
            for (Map.Entry<String, HostStateListener> listener :
                    mNameListenerMap.entrySet()) {
                listener.getValue().onHostConnected();
            }
        }
    }

    public final void onHostDisconnected() {
        gLogger.d(TAG,"function = onHostDisconnected()");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener :
                    mNameListenerMap.entrySet()) {
                listener.getValue().onHostDisconnected();
            }
        }
    }

    public final void onHostInitialized() {
        gLogger.d(TAG,"function = onHostInitialized()");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener :
                    mNameListenerMap.entrySet()) {
                listener.getValue().onHostInitialized();
            }
        }
    }

    /**
     * errCode is passed through unchanged, including the 2002 raised by GeneralHost.connect().
     */
    public final void onHostError(int errCode) {
        gLogger.d(TAG,"function = onHostError: "+errCode);
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener :
                    mNameListenerMap.entrySet()) {
                listener.getValue().onHostError(errCode);
            }
        }
    }

    public final void onHostWaitingConnectable() {
        gLogger.d(TAG,"function = onHostWaitingConnectable()");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener :
                    mNameListenerMap.entrySet()) {
                listener.getValue().onHostWaitingConnectable();
            }
        }
    }
}
