/*
 * Keeps data listeners under unique names and delivers received packets and schedule timeouts to
 * them; GeneralHost's parser thread calls onHostPacketReceived for each packet. Registration,
 * removal and timeout delivery lock the manager, while packet delivery iterates the concurrent map
 * without locking.
 */
package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostDataListenerMgr {
    static final String TAG = "HostDataListenerMgr";
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Names are unique keys; adding a name that already exists is refused rather than replacing
     * the listener.
     */
    private ConcurrentHashMap<String, HostDataListener> mNameListenerMap = new ConcurrentHashMap<>();

    public final boolean addListener(String name, HostDataListener listener) {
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

    // device data event trigger callback tunnel ----------------------------------
    public final void onHostPacketReceived(byte[] data) {
        // Delivery stops at the first listener that returns true, treating the packet as consumed.
        // ConcurrentHashMap has no fixed iteration order, so which listener sees the packet first
        // does not follow registration order. An exception from a listener is logged and skips the
        // remaining ones.
        try {
            for (Map.Entry<String, HostDataListener> listener :
                    mNameListenerMap.entrySet()) {
                if (listener.getValue().onHostPacketReceived(data)) {
                    break;
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    public final void onHostScheduleTimeout(TxScheduler.ITxScheduledData dataInfo) {
        gLogger.d(TAG,"function = onHostScheduleTimeout()");
        // Unlike packets, every listener is told of the timeout; holding the lock blocks add and
        // remove until all of them have run.
        synchronized (this) {
            for (Map.Entry<String, HostDataListener> listener :
                    mNameListenerMap.entrySet()) {
                listener.getValue().onHostScheduleTimeout(dataInfo);
            }
        }
    }
}
