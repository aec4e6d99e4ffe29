/*
 * Immutable holder for a descriptor write: the characteristic, the UUID of the descriptor under
 * it, and the bytes to store there.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Parameters of a WRITE_DESCRIPTOR task: the characteristic, the descriptor UUID and the value.
 */
class WriteDescriptorParam {
    private final BluetoothGattCharacteristic mTargetCharacteristic;
    private final UUID mTargetUuid;
    /**
     * Kept by reference, so getTargetValue returns the very array the constructor received.
     */
    private final byte[] mTargetValue;

    WriteDescriptorParam(BluetoothGattCharacteristic targetCharacteristic, UUID targetUuid, byte[] targetValue) {
        mTargetCharacteristic = targetCharacteristic;
        mTargetUuid = targetUuid;
        mTargetValue = targetValue;
    }

    public final BluetoothGattCharacteristic getTargetCharacteristic() {
        return mTargetCharacteristic;
    }

    public final UUID getTargetUuid() {
        return mTargetUuid;
    }

    public final byte[] getTargetValue() {
        return mTargetValue;
    }
}
