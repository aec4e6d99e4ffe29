/*
 * Callback contract for GATT link events: connection state, results of queued tasks with their
 * GATT status, data pushed by the device, and the reconnect check. GattListenerMgr forwards each
 * call to every registered implementation, on the calling thread and in no fixed order.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of GattController: link state, task results, received data and the reconnect check.
 */
public interface GattListener {
    void onGattConnected(BluetoothGatt gatt);

    void onGattDisconnected(BluetoothGatt gatt);

    void onGattTxRxInitialized(BluetoothGatt gatt);

    void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled, int status);

    void onGattServicesDiscovered(BluetoothGatt gatt, int status);

    void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onGattTaskTimeout(BluetoothGatt gatt, String className, int status);

    void onGattFailed(BluetoothGatt gatt, String className, int status);

    void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onGattWaitingReady();

    void onGattReadyToReconnect(String address);
}
