/*
 * Fans GATT events out to a set of named listeners. Registration, removal, clearing and every
 * dispatch share this object's monitor, so another thread cannot change the set while a dispatch
 * is running. A listener that adds or removes listeners from inside its own callback is on the
 * same thread, so it re-enters the lock instead of blocking. Each event method walks the current
 * listeners and calls the GattListener method of the same name with its arguments unchanged.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps named GATT listeners; each name holds at most one listener, and every event goes to all
 * of them.
 */
class GattListenerMgr {
    static final String TAG = "GattListenerMgr";
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentHashMap, so a listener added or removed from inside a callback does not throw
     * ConcurrentModificationException in the loop that is running.
     */
    private ConcurrentHashMap<String, GattListener> mNameListenerMap = new ConcurrentHashMap<>();

    /**
     * Returns true only when the listener was stored. To replace the listener under a name,
     * removeListener must be called first.
     */
    public final boolean addListener(String name, GattListener listener) {
        synchronized (this) {
            // A null name or listener is refused; a duplicate name keeps the first listener.
            if (name == null || listener == null || mNameListenerMap.containsKey(name)) {
                return false;
            }
            mNameListenerMap.put(name, listener);
            gLogger.d(TAG, "state = Listener added: " + name);
            return true;
        }
    }

    /**
     * The null check runs first because ConcurrentHashMap.remove(null) throws
     * NullPointerException. It returns false for a null name and for a name that is not
     * registered.
     */
    public final boolean removeListener(String name) {
        synchronized (this) {
            if (name == null || mNameListenerMap.remove(name) == null) {
                return false;
            }
            gLogger.d(TAG, "state = Listener removed: " + name);
            return true;
        }
    }

    /**
     * Events after this reach no one until addListener is called again.
     */
    public final void clearListener() {
        gLogger.d(TAG, "function = clearListener()");
        synchronized (this) {
            mNameListenerMap.clear();
        }
    }

    // gatt event trigger callback tunnel ----------------------------------
    public final void onGattConnected(BluetoothGatt gatt) {
        // An exception from a listener ends the loop and reaches the caller, and listeners not yet
        // called miss the event.
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattConnected(gatt);
            }
        }
    }

    public final void onGattDisconnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattDisconnected(gatt);
            }
        }
    }

    public final void onGattTxRxInitialized(BluetoothGatt gatt) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattTxRxInitialized(gatt);
            }
        }
    }

    public final void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled, int status) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattNotificationStateChanged(gatt, characteristic, isEnabled, status);
            }
        }
    }

    public final void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattServicesDiscovered(gatt, status);
            }
        }
    }

    public final void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattReadRemoteRssi(gatt, rssi, status);
            }
        }
    }

    public final void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattMtuChanged(gatt, mtu, status);
            }
        }
    }

    public final void onGattTaskTimeout(BluetoothGatt gatt, String className, int status) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattTaskTimeout(gatt, className, status);
            }
        }
    }

    public final void onGattFailed(BluetoothGatt gatt, String className, int status) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattFailed(gatt, className, status);
            }
        }
    }

    public final void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    public final void onGattWaitingReady() {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattWaitingReady();
            }
        }
    }

    /**
     * The address is passed on exactly as the caller gave it, null included.
     */
    public final void onGattReadyToReconnect(String address) {
        synchronized (this) {
            for (GattListener listener : mNameListenerMap.values()) {
                listener.onGattReadyToReconnect(address);
            }
        }
    }
}
