/*
 * Value object for one GATT operation waiting to run. Each factory fills only the parameter holder
 * of its type and leaves the others null, so a consumer switches on getType() and reads just the
 * matching getter. For example, a SET_MTU task has getMtuParam() set and
 * getWriteCharacteristicParam() null. Besides the fixed type and gatt, a task carries a retry
 * count and a timeout that a runner can change through setters.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lorvevel.liblinker.model.GattLinkParam;

/**
 * One queued GattController operation: its type, the GATT it runs on, its parameters, and its
 * timeout and retry bookkeeping. Build it with the create...Task factories.
 */
class GattTask {
    enum TaskType {
        CONNECT,
        INITIALIZE_TXRX,
        DISCONNECT,
        DISCOVER_SERVICES,
        SET_MTU,
        SET_CONNECTION_PRIORITY,
        SET_NOTIFICATION,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_REMOTE_RSSI
    }

    // The timeout and retry limit of a task that sets none; GattController sets 10000 ms for CONNECT.
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    /**
     * getMaxRetryCount returns this for every task, and no setter changes it.
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 3;

    private final TaskType mType;
    private final BluetoothGatt mGatt;
    /**
     * Only createInitTxRxTask sets this.
     */
    private GattLinkParam mGattLinkParam;
    private ConnectParam mConnectParam;
    private MtuParam mMtuParam;
    private ConnectionPriorityParam mConnectionPriorityParam;
    private NotificationParam mNotificationParam;
    private WriteCharacteristicParam mWriteCharacteristicParam;
    private ReadCharacteristicParam mReadCharacteristicParam;
    private WriteDescriptorParam mWriteDescriptorParam;
    /**
     * Starts at 0. The task never increments it itself; only setRetryCount changes it.
     */
    private int mRetryCount = 0;
    /**
     * A per-task value, so changing one task's timeout leaves every other task at
     * DEFAULT_TIMEOUT_MS.
     */
    private int mTimeoutMs = DEFAULT_TIMEOUT_MS;

    /**
     * Private, so tasks come only from the factories, which pair each type with its parameter
     * holder.
     */
    private GattTask(TaskType type, BluetoothGatt gatt) {
        mType = type;
        mGatt = gatt;
    }

    static GattTask createConnectTask(BluetoothDevice device, int transport) {
        // The gatt is null because the BluetoothGatt only exists once connectGatt has run.
        // getGatt() therefore returns null for CONNECT tasks.
        GattTask task = new GattTask(TaskType.CONNECT, null);
        task.mConnectParam = new ConnectParam(device, transport);
        return task;
    }

    /**
     * The link param is stored by reference, not copied.
     */
    static GattTask createInitTxRxTask(BluetoothGatt gatt, GattLinkParam gattLinkParam) {
        GattTask task = new GattTask(TaskType.INITIALIZE_TXRX, gatt);
        task.mGattLinkParam = gattLinkParam;
        return task;
    }

    /**
     * DISCONNECT, DISCOVER_SERVICES and READ_REMOTE_RSSI need nothing beyond the gatt, so they
     * carry no parameter holder.
     */
    static GattTask createDisconnectTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.DISCONNECT, gatt);
    }

    static GattTask createDiscoverServiceTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.DISCOVER_SERVICES, gatt);
    }

    /**
     * The requested MTU is stored as given; nothing here checks its range.
     */
    static GattTask createSetMtuTask(BluetoothGatt gatt, int mtu) {
        GattTask task = new GattTask(TaskType.SET_MTU, gatt);
        task.mMtuParam = new MtuParam(mtu);
        return task;
    }

    static GattTask createSetConnectionPriorityTask(BluetoothGatt gatt, int priority) {
        GattTask task = new GattTask(TaskType.SET_CONNECTION_PRIORITY, gatt);
        task.mConnectionPriorityParam = new ConnectionPriorityParam(priority);
        return task;
    }

    /**
     * NotificationParam also receives the gatt, so the gatt is held both by the task and by its
     * parameter.
     */
    static GattTask createSetNotificationTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled) {
        GattTask task = new GattTask(TaskType.SET_NOTIFICATION, gatt);
        task.mNotificationParam = new NotificationParam(gatt, characteristic, isEnabled);
        return task;
    }

    static GattTask createReadCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        GattTask task = new GattTask(TaskType.READ_CHARACTERISTIC, gatt);
        task.mReadCharacteristicParam = new ReadCharacteristicParam(characteristic);
        return task;
    }

    /**
     * The data array is kept by reference. Changing it before the task runs changes what the task
     * holds.
     */
    static GattTask createWriteCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        GattTask task = new GattTask(TaskType.WRITE_CHARACTERISTIC, gatt);
        task.mWriteCharacteristicParam = new WriteCharacteristicParam(characteristic, data);
        return task;
    }

    static GattTask createReadRemoteRssiTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.READ_REMOTE_RSSI, gatt);
    }

    final TaskType getType() {
        return mType;
    }

    final BluetoothGatt getGatt() {
        return mGatt;
    }

    final GattLinkParam getGattLinkParam() {
        return mGattLinkParam;
    }

    final ConnectParam getConnectParam() {
        return mConnectParam;
    }

    final MtuParam getMtuParam() {
        return mMtuParam;
    }

    final ConnectionPriorityParam getConnectionPriorityParam() {
        return mConnectionPriorityParam;
    }

    final NotificationParam getNotificationParam() {
        return mNotificationParam;
    }

    final WriteCharacteristicParam getWriteCharacteristicParam() {
        return mWriteCharacteristicParam;
    }

    final ReadCharacteristicParam getReadCharacteristicParam() {
        return mReadCharacteristicParam;
    }

    /**
     * No factory makes a WRITE_DESCRIPTOR task, so this is always null.
     */
    final WriteDescriptorParam getWriteDescriptorParam() {
        return mWriteDescriptorParam;
    }

    final int getRetryCount() {
        return mRetryCount;
    }

    final void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    /**
     * Always 3, whatever the task's type or timeout.
     */
    final int getMaxRetryCount() {
        return DEFAULT_MAX_RETRY_COUNT;
    }

    final int getTimeoutMs() {
        return mTimeoutMs;
    }

    /**
     * Stored without a check, so zero or negative values pass through as given.
     */
    final void setTimeoutMs(int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }
}
