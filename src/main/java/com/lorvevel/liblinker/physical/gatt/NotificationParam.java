/*
 * Immutable holder of what a SET_NOTIFICATION task needs, built by createSetNotificationTask
 * together with the task's own gatt.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Parameters of a SET_NOTIFICATION task: the characteristic and whether notifications are to be
 * enabled.
 */
class NotificationParam {
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mTargetCharacteristic;
    /**
     * true asks for notifications to be turned on and false for off. It is the isEnabled argument
     * of the factory.
     */
    private final boolean mTargetState;

    NotificationParam(BluetoothGatt gatt, BluetoothGattCharacteristic targetCharacteristic, boolean targetState) {
        mGatt = gatt;
        mTargetCharacteristic = targetCharacteristic;
        mTargetState = targetState;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }

    public final boolean getTargetState() {
        return mTargetState;
    }
}
