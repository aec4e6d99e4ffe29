/*
 * Immutable holder of the characteristic a READ_CHARACTERISTIC task reads.
 * createReadCharacteristicTask builds it from the caller's characteristic, and its getter returns
 * that characteristic unchanged.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Parameter of a READ_CHARACTERISTIC task.
 */
class ReadCharacteristicParam {
    private final BluetoothGattCharacteristic mTargetCharacteristic;

    ReadCharacteristicParam(BluetoothGattCharacteristic targetCharacteristic) {
        mTargetCharacteristic = targetCharacteristic;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }
}
