/*
 * Immutable holder of the connection priority a SET_CONNECTION_PRIORITY task requests; GattTask
 * builds it in createSetConnectionPriorityTask and returns it through getConnectionPriorityParam.
 */
package com.lorvevel.liblinker.physical.gatt;

/**
 * Parameter of a SET_CONNECTION_PRIORITY task (a BluetoothGatt.CONNECTION_PRIORITY_* value).
 */
class ConnectionPriorityParam {
    private final int mTargetConnectionPriority;

    ConnectionPriorityParam(int targetConnectionPriority) {
        mTargetConnectionPriority = targetConnectionPriority;
    }

    public final int getTargetConnectionPriority() {
        return mTargetConnectionPriority;
    }
}
