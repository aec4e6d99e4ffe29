/*
 * Immutable pairing of the characteristic and the payload of a WRITE_CHARACTERISTIC task, built by
 * createWriteCharacteristicTask.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Parameters of a WRITE_CHARACTERISTIC task: the characteristic and the bytes to write.
 */
class WriteCharacteristicParam {
    private final BluetoothGattCharacteristic mTargetCharacteristic;
    /**
     * The field is final, but the array is the caller's own, not a copy, so its contents can still
     * change.
     */
    private final byte[] mTargetData;

    WriteCharacteristicParam(BluetoothGattCharacteristic targetCharacteristic, byte[] targetData) {
        mTargetCharacteristic = targetCharacteristic;
        mTargetData = targetData;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }

    public final byte[] getTargetData() {
        return mTargetData;
    }
}
