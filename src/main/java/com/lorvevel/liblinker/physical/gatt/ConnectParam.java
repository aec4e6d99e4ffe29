package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Parameters of a CONNECT task: the device and the transport passed to connectGatt.
 */
class ConnectParam {
    private final BluetoothDevice mTargetBtDevice;
    /**
     * A BluetoothDevice.TRANSPORT_* value, stored unchecked.
     */
    private final int mTargetTransport;

    /**
     * Both fields are final, so a queued task keeps the device it was made for.
     */
    ConnectParam(BluetoothDevice targetBtDevice, int targetTransport) {
        mTargetBtDevice = targetBtDevice;
        mTargetTransport = targetTransport;
    }

    public final BluetoothDevice getTargetBtDevice() {
        return mTargetBtDevice;
    }

    public final int getTargetTransport() {
        return mTargetTransport;
    }
}
