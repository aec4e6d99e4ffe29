/*
 * Drives one GATT link to a single remote device named by a GattLinkParam: connect, discover
 * services, set priority and MTU, find the Tx and Rx characteristics, enable Rx notifications,
 * then write through Tx. Each operation becomes a GattTask run one at a time from a queue guarded
 * by mFlowLock. Starting a task arms a timeout, and the matching callback either posts runNextTask
 * to the main looper or retries, reports and closes the link. Results reach clients through
 * GattListenerMgr. A scan mode finds the device for reconnection, and a timer watches the count of
 * GATT-connected devices.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.lorvevel.liblinker.constant.UuidTable;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * class: GattController </br>
 * GATT connection </br>
 * (Generic Attributes Profile (GATT) is the specification that defines the way that two BLE devices
 * send and receive standard messages using Services and Characteristics.) </br>
 */
public class GattController extends AbstractPhysical {
    private final static String TAG = "LorvevelGATT";
    /**
     * Used to get system services, to create the GATT client in doConnect, to check the connect
     * permission and to bind LE Audio profile proxies.
     */
    Context mContext;
    /**
     * Used to get and set properties</br>
     * 用于获取属性、设置属性
    * */
    BluetoothManager mBluetoothManager;
	/**
     * Represents the local device Bluetooth adapter.
     * </br>
     * 表示本地设备蓝牙适配器，用于获取远程设备、扫描蓝牙 LE 设备及获取 Profile 代理。
     */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Proxy object of the Bluetooth LE Audio (LEA) Profile.
     * </br>
     * 蓝牙 LE 音频 (LEA) 配置文件的代理对象，通过 {@link BluetoothAdapter#getProfileProxy} 获取。
     */
    BluetoothLeAudio mBluetoothProfileLEA = null;
    /**
     * A GATT connection to the remote device.
     * </br>
     * 与远端设备的 GATT 连接。
     */
    BluetoothGatt mGatt;
    /**
     * Scans for Bluetooth Low Energy Advertisements.
     * </br>
     * 扫描蓝牙低功耗广告。
     */
    BluetoothLeScanner mBluetoothLeScanner;
    /** 连接蓝牙GATT时的链接参数 */
    GattLinkParam mGattLinkParam;
    /**
     * Replaced by a fresh listener on every LE Audio check in LEAScanTimeoutTask; each listener
     * closes the proxy it receives once it has read it.
     */
    LEAProfileServiceListener mLeaProfileServiceListener;
    /** 是否已连接(原端设备) */
    volatile boolean mIsConnected = false;
    /** 是否正在扫描 */
    volatile boolean mIsScanning = false;
    /** 保护任务队列、计时器及扫描状态的锁 */
    private Object mFlowLock = new Object();
    /** 主线程handler */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** 回传数据使用接口 */
    private GattListenerMgr mGattListenerMgr = new GattListenerMgr();
    /** 待执行的任务队列 */
    private ConcurrentLinkedQueue<GattTask> mTaskQueue = new ConcurrentLinkedQueue<>();
    /** 当前正在执行的任务 */
    private GattTask mRunningTask = null;
    /** 定时检测是否超过设置的限定值 */
    private Timer mTaskTimer = null;
    /**
     * Paired with mTaskTimer; both are cancelled and nulled together wherever the task timeout is
     * disarmed, and they are only touched under mFlowLock or from execTask, which is reached only
     * from runNextTask and runTaskRetry while that lock is held.
     */
    private TimerTask mTaskTimerTask = null;
    /** 表示蓝牙/低功耗蓝牙扫描的计时器 */
    private Timer mScanTimer = null;
    /**
     * Runs LEAScanTimeoutTask; it is created in the delayed scan start only on Android 13 and
     * later, and cancelled in the stop branch of scanLE.
     */
    private Timer mScanLeaTimer = null;
    /**
     * Fires ScanTimeoutTask once, TIMEOUT_MS_OF_BLE_SCAN after the scan actually starts.
     */
    private TimerTask mScanTimerTask = null;
    /**
     * The LE Audio check task, first run after DELAY_MS_OF_LEA_SCAN and then repeated every
     * PERIOD_MS_OF_LEA_SCAN.
     */
    private TimerTask mScanLeaTimerTask = null;
    /** 蓝牙低功耗扫描 */
    private int TIMEOUT_MS_OF_BLE_SCAN = 240000;
    /**
     * With the defaults the first LE Audio check runs 10000 ms after the scan starts, then every
     * 3000 ms. The cap on checks is 240000 / 3000 = 80, but the scan timeout at 240000 ms stops
     * the timer first, after the checks at 10000, 13000, and so on up to 238000 ms, which is 77 of
     * them.
     */
    private int DELAY_MS_OF_LEA_SCAN = 10000;
    private int PERIOD_MS_OF_LEA_SCAN = 3000;
    /**
     * Counts LE Audio checks in the current scan; reset to 0 when the scan starts and set to the
     * cap when it stops, so a check that reads it afterwards binds no further proxy.
     */
    private int mCountLeaScan = 0;
    /**
     * Delay between finding the target and calling onGattReadyToReconnect; setReconnectParam
     * overwrites it.
     */
    private int DELAY_MS_TO_NOTIFY_CONNECTABLE  = 2000;
    /**
     * Used as both the first delay and the period of CheckProfileTask.
     */
    private int PERIOD_MS_TO_CHECK_PROFILE = 6000;
    /** 实时检测连接上的设备数量是否一致 */
    private int mGattDeviceCnt = -1;
    /** BluetoothGattCharacteristic是单个数据点的封装,定义了最底层的读写方法；
     * getUUID、getInstanceId、getProperities(使用int和}BluetoothGattCharacteristic的常量解析)、
     * setValue、setWriteType、addDescriptor(获取一个数据的_标识符(Identifier)、设置和描述)
     */
    BluetoothGattCharacteristic mTxCharacteristic = null;
    /**
     * Found by GattInitThread among the configured service's characteristics. Notifications are
     * enabled on it during init, and its changes reach listeners through onCharacteristicChanged.
     * It stays null until init has found it.
     */
    BluetoothGattCharacteristic mRxCharacteristic = null;

    /** 是否已连接回调 */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Last state accepted from the stack. It starts as disconnected, so a successful callback
        // that repeats the stored state is ignored. For example, after one STATE_CONNECTED, a
        // second one with success returns early, and it neither notifies listeners again nor
        // advances the queue.
        private int currentState = BluetoothProfile.STATE_DISCONNECTED;
        /**
         * 在远程设备连接或断开连接时调用回调。
         * @param gatt 表示与 GATT 服务器的连接。
         * @param status   操作成功与否的状态
         * @param newState 连接状态值
         */
        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            String bdaddr = gatt.getDevice().getAddress();
            // Every callback first drops events for any device other than the configured link
            // address, compared without regard to case. mGattLinkParam therefore has to be set
            // before any callback arrives.
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                gLogger.d(TAG, "state = skip! target BDA: " + mGattLinkParam.getLinkAddress());
                return;
            }

            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onConnectionStateChange: status: " + status + "; newState: " + newState);

            // A failed status first retries the running task through runTaskRetry; for a CONNECT
            // task that builds a fresh client in doConnect. Only when no retry is left, or the
            // retry cannot start, are listeners told of the failure and the client closed, which
            // also empties the queue.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gLogger.d(TAG, "state = " + "status is not GATT_SUCCESS");
                // The stored state is updated even on failure, so a later success that reports the
                // same state is treated as a repeat.
                currentState = newState;
                mIsConnected = false;

                if (!runTaskRetry()) {
                    gLogger.d(TAG, "state = failed to retry");
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                    // A disconnect is announced only when the failed event itself reports
                    // STATE_DISCONNECTED; a failed event with any other state closes the client
                    // without that call.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mGattListenerMgr.onGattDisconnected(gatt);
                    }
                } else {
                    gLogger.d(TAG, "state = retry");
                }
                return;
            }

            if (currentState == newState) {
                gLogger.d(TAG, "state = currentState is newState");
                return;
            }

            currentState = newState;
            // A clean disconnect, including the one asked for by close(), closes the client and
            // drops any tasks still queued before listeners hear of it.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gLogger.d(TAG, "state = new State is STATE_DISCONNECTED");
                mIsConnected = false;

                closeGatt();
                mGattListenerMgr.onGattDisconnected(gatt);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gLogger.d(TAG, "state = new State is STATE_CONNECTED");
                mIsConnected = true;

                mGattListenerMgr.onGattConnected(gatt);

                // The task running here is normally the CONNECT task. Posting runNextTask ends it,
                // cancels its timeout and starts whatever init() or other callers have queued, on
                // the main looper after this callback returns.
                if (mRunningTask != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }
            }
        }

        /**
         * 在远程设备上探索服务时调用回调。这意味着客户端现在可以使用公开的服务和特性。在{@link BluetoothGatt＃readCharacteristic}和{@link BluetoothGatt＃writeCharacteristic}之类的方法可以在以后调用，以与远程设备进行交互。
         *
         * @param gatt    探索的 GATT 客户端。
         * @param status  操作成功与否的状态值。
         */
        @Override
        public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            String bdaddr = gatt.getDevice().getAddress();
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onServicesDiscovered: status: " + status);

            // A step that fails after its retries ends the link. The closed client calls back no
            // disconnect, so the link's own disconnect path is taken here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!runTaskRetry()) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                    onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
                return;
            }

            // Listeners hear of every successful discovery, but the queue advances only when the
            // running task is DISCOVER_SERVICES, so a discovery the queue did not start does not
            // end another task.
            mGattListenerMgr.onGattServicesDiscovered(gatt, status);

            if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.DISCOVER_SERVICES) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        /**
         * 报告给定 BLE 设备上 BLE 特性的更改。</br>
         * 当启用远程设备的通知后，从设备接收通知时调用
         *
         * @param gatt              接收到通知的 GATT 客户端。
         * @param characteristic    发生变化的特征。
         */
        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            String bdaddr = gatt.getDevice().getAddress();
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onCharacteristicChanged: characteristic UUID: " + characteristic.getUuid().toString());
            // The received bytes are logged as hex before the characteristic is handed on;
            // listeners read the value from the characteristic itself.
            gLogger.d(TAG, "recv = " + Converter.byte2HexStr(characteristic.getValue()));

            mGattListenerMgr.onGattCharacteristicChanged(gatt, characteristic);
        }

        /**
         * 报告给定设备的 MTU 已被更改。
         *
         * @param gatt      MTU 已更新的 GATT 客户端。
         * @param mtu       新 MTU。
         * @param status    当前 MTU 值的状态
         */
        @Override
        public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            String bdaddr = gatt.getDevice().getAddress();
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onMtuChanged: status: " + status + "; mtu: " + mtu);

            // MTU, read, write and descriptor failures follow the same path as discovery: retry,
            // or else report, close and run the disconnect branch.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!runTaskRetry()) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                    onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
                return;
            }

            // Listeners get the new MTU even when the queue did not request the change; only a
            // running SET_MTU task is ended here.
            mGattListenerMgr.onGattMtuChanged(gatt, mtu, status);

            if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.SET_MTU) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        /**
         * 当读取远程设备特性完成时调用的回调。
         * @param gatt              试图读取的 GATT 客户端。
         * @param characteristic    被读取的特征。
         * @param status            操作成功与否的状态。
         */
        @Override
        public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            String bdaddr = gatt.getDevice().getAddress();
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onCharacteristicRead: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!runTaskRetry()) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                    onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
                return;
            }

            // Read results go out through the same onGattCharacteristicChanged call used for
            // notifications, so listeners see a read value just as they see a notified one. A read
            // not made by a READ_CHARACTERISTIC task is not forwarded.
            if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.READ_CHARACTERISTIC) {
                mGattListenerMgr.onGattCharacteristicChanged(gatt, characteristic);

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        /**
         * 当给一个特性写入操作完成时调用回调。
         *
         * @param gatt            试图写入的 GATT 客户端。
         * @param characteristic  已写入的特征。
         * @param status          操作成功与否的状态。
         */
        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            String bdaddr = gatt.getDevice().getAddress();
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                return;
            }

            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onCharacteristicWrite: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!runTaskRetry()) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                    onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
                return;
            }

            // Only a WRITE_CHARACTERISTIC task is ended here; the characteristic write issued by a
            // WRITE_DESCRIPTOR task leaves the queue to onDescriptorWrite.
            if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.WRITE_CHARACTERISTIC) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        /**
         * 当描述符写操作完成后调用回调。
         *
         * @param gatt          试图写入的 GATT 客户端。
         * @param descriptor    已写入的描述符。
         * @param status        操作成功与否的状态。
         */
        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

            String bdaddr = gatt.getDevice().getAddress();
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                return;
            }
            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onDescriptorWrite: status: " + status + "; descriptor UUID: " + descriptor.getUuid().toString());

            // GATT_INVALID_ATTRIBUTE_LENGTH is accepted here and takes the success path, just as
            // GATT_SUCCESS does.
            if (status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                if (!runTaskRetry()) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                    onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
                return;
            }

            // A descriptor write ends whatever task is running. During INITIALIZE_TXRX it is the
            // Rx notification write made by GattInitThread, so listeners get
            // onGattTxRxInitialized. For other tasks the notification parameters of the running
            // task are reported.
            if (mRunningTask != null) {
                if (mRunningTask.getType() == GattTask.TaskType.INITIALIZE_TXRX) {
                    mGattListenerMgr.onGattTxRxInitialized(gatt);
                } else {
                    mGattListenerMgr.onGattNotificationStateChanged(gatt, mRunningTask.getNotificationParam().getTargetCharacteristic(),
                                                                    mRunningTask.getNotificationParam().getTargetState(), status);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        /**
         * 读取远程 rssi 的回调。
         *
         * @param gatt      RSSI 已更新的 GATT 客户端。
         * @param rssi      更新后的 RSSI 值。
         * @param status    操作成功与否的状态。
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            String bdaddr = gatt.getDevice().getAddress();
            if (!bdaddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
                gLogger.d(TAG, "state = skip! target BDA: " + mGattLinkParam.getLinkAddress());
                return;
            }

            String deviceName = gatt.getDevice().getName();
            gLogger.d(TAG, "function = " + deviceName + "(" + bdaddr + "): onReadRemoteRssi: status: " + status + "; rssi: " + rssi);

            // Unlike the other operations, an RSSI failure never closes the link; after the
            // retries are used up it only reports the failure.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!runTaskRetry() && mRunningTask != null) {
                    mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                }
                return;
            }

            mGattListenerMgr.onGattReadRemoteRssi(gatt, rssi, status);

            // Only a READ_REMOTE_RSSI task is ended by this callback.
            if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.READ_REMOTE_RSSI) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }
    };

    /**
     * Interface used when searching for {@link BluetoothDevice}s via
     * {@link BluetoothAdapter#startLeScan(BluetoothAdapter.LeScanCallback)}.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        /**
         * Callback reporting an LE device found during a device scan initiated by the{@link BluetoothAdapter#startLeScan} call.
         *
         * @param device        Identifies the remote device
         * @param rssi          The RSSI value for the remote device as reported by the Bluetooth hardware. 0 if no RSSI value is available.
         * @param scanRecord    The content of the advertisement record offered by the remote device.
         */
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Runs for every advertisement seen by the legacy scan started in scanLE; devices
            // without a name are logged by address only.
            if (device.getName() == null) {
                gLogger.d(TAG, "state = Scanned LE Device: Unknown device: " + device.getAddress());
            } else {
                gLogger.d(TAG, "state = Scanned LE Device: " + device.getName() + "; " + device.getAddress());
            }

            // The target is matched either by its exact address string or by an advertisement
            // whose bytes all equal the stored scan record. A null stored record never matches a
            // non-null received one.
            if (device.getAddress().equals(mGattLinkParam.getLinkAddress()) ||
                Arrays.equals(scanRecord, mGattLinkParam.getScanRecord())) {
                doDeviceFoundAction(device);
            }
        }
    };

    /**
     * Bluetooth LE scan callbacks. Scan results are reported using these callbacks.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        /**
         * Callback when a BLE advertisement has been found.
         *
         * @param callbackType  Determines how this callback was triggered. Could be one of
         *                      {@link ScanSettings#CALLBACK_TYPE_ALL_MATCHES},
         *                      {@link ScanSettings#CALLBACK_TYPE_FIRST_MATCH} or
         *                      {@link ScanSettings#CALLBACK_TYPE_MATCH_LOST}
         * @param result        A Bluetooth LE scan result.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            gLogger.d(TAG, "function = onScanResult(): callbackType: " + callbackType);

            if (ScanSettings.CALLBACK_TYPE_MATCH_LOST == callbackType) {
                return;
            }

            BluetoothDevice device = result.getDevice();
            if (device.getAddress().equals(mGattLinkParam.getLinkAddress())) {
                doDeviceFoundAction(device);
            }
        }

        /**
         * Callback when scan could not be started.
         *
         * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
         */
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            gLogger.e(TAG, "function = onScanFailed(): errorCode: " + errorCode);

            mIsScanning = false;
        }
    };

    /**
     * 检查已通过 LE Audio 连接的设备中是否有目标设备
     */
    private class LEAProfileServiceListener implements BluetoothProfile.ServiceListener {
        /**
         * @param profile 已连接的 Profile 类型
         * @param proxy   该 Profile 的代理对象
         */
        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only LE Audio proxies are handled. Without the BLUETOOTH_CONNECT permission the
            // proxy is released at once and no device is checked.
            if (profile == BluetoothProfile.LE_AUDIO) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                    return;
                }

                // The cast holds because this listener is only registered for
                // BluetoothProfile.LE_AUDIO, in LEAScanTimeoutTask.
                mBluetoothProfileLEA = (BluetoothLeAudio) proxy;
                List<BluetoothDevice> connectedDevices = mBluetoothProfileLEA.getConnectedDevices();
                int deviceCnt = connectedDevices.size();
                for (int i = 0; i < deviceCnt; i++) {
                    gLogger.d(TAG, "LEA_device = " + connectedDevices.get(i).getName() + ", LEA_address=" + connectedDevices.get(i).getAddress());
                    //目标BDA是否已有LE Audio连接
                    if (connectedDevices.get(i).getAddress().equals(mGattLinkParam.getLinkAddress())) {
                        // A target that already has an LE Audio connection counts as found, which
                        // stops scanning and schedules the reconnect notice just as a scan match
                        // does.
                        doDeviceFoundAction(connectedDevices.get(i));
                    }
                }
                // Each check binds a new proxy, so this one is released once read.
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }
        }

        @Override
        public final void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.LE_AUDIO) {
                // Cleared when the profile service goes away, so the field holds no proxy from a
                // service that has ended.
                mBluetoothProfileLEA = null;
            }
        }
    }

    /**
     * 初始化{@link BluetoothManager}
     *
     * @param context Context用于访问蓝牙原生系统功能
     */
    public GattController(Context context) {
        // This constructor leaves mGatt null and the link closed; open() creates the client.
        this.mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Constructor
     *
     * @param context Context用于访问蓝牙原生系统功能
     * @param gatt 表示与GATT服务器的连接
     */
    public GattController(Context context, BluetoothGatt gatt) {
        this.mContext = context;
        this.mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The given client is adopted as it is. Its callbacks go to the callback it was created
        // with, not to mGattCallback, and mGattLinkParam stays unset until setGattLinkParam or
        // open supplies it.
        this.mGatt = gatt;

        // 若该设备的 GATT 已处于连接状态，则标记为已连接
        if (mBluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            // Only the connected state sets the flag; otherwise mIsConnected keeps its false
            // default.
            mIsConnected = true;
        }
    }

    /**
     * 通过 mGattListenerMgr.addListener 添加监听
     *
     * @param clientName 监听者的名称
     * @param gattStateListener 连接监听接口
    */
    public final void addGattStateListener(String clientName, GattListener gattStateListener) {
        mGattListenerMgr.addListener(clientName, gattStateListener);
    }

    /**
     * 通过 mGattListenerMgr.removeListener(clientName) 删除该名称的监听
    */
    public final void removeGattStateListener(String clientName) {
        mGattListenerMgr.removeListener(clientName);
    }

    /**
     * 连接蓝牙GATT服务器时需要用到的参数。
     *
     * @param gattLinkParam 蓝牙GATT连接的参数
     */
    public final void setGattLinkParam(GattLinkParam gattLinkParam) {
        // Needed before any callback arrives and before any method logs the link address, because
        // those read it without a null check.
        mGattLinkParam = gattLinkParam;
    }

    /**
     * 连接蓝牙GATT服务器。
     *
     * @param linkParam 蓝牙GATT连接的参数
     * @return 0: 已加入连接任务； 3001：参数无效或找不到设备； 3003：蓝牙已连接
     */
    @Override
    public final int open(LinkParam linkParam) {
        gLogger.d(TAG, "function = open()");

        // An argument that is not a GattLinkParam fails the cast below with ClassCastException
        // rather than returning an error code.
        if (linkParam == null) {
            gLogger.e(TAG, "error = linkParam is invalid");
            return 3001;
        }

        mGattLinkParam = (GattLinkParam) linkParam;
        // The adapter is looked up again on each open, so a device without Bluetooth returns 3001
        // here.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String bdaddr = mGattLinkParam.getLinkAddress();
        if (mBluetoothAdapter == null || bdaddr == null) {
            gLogger.e(TAG, "error = BluetoothAdapter not initialized or invalid parameter.");
            return 3001;
        }

        // An existing client that is still connected blocks a second open with 3003. One that is
        // not connected is closed first, which also drops its queued tasks and its timeout.
        if (mGatt != null) {
            if (isOpened()) {
                gLogger.d(TAG, "state = " + bdaddr + " is already connected!");
                return 3003;
            } else {
                closeGatt();
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bdaddr);
        if (device == null) {
            gLogger.e(TAG, "error = Device not found.");
            return 3001;
        }

        // The attempt gets 10000 ms before GattTimeoutTask ends it; success is signalled by
        // onConnectionStateChange, which advances the queue.
        GattTask gattTask = GattTask.createConnectTask(device, mGattLinkParam.getTargetTransport().getValue());
        gattTask.setTimeoutMs(10000);
        addTask(gattTask);

        return 0;
    }

    /*
     * 初始化连接的蓝牙设备端
     *
     * @return 0：已加入初始化任务   3002：GATT链接未建立
     */
    @Override
    public final int init() {
        gLogger.d(TAG, "function = init()");

            // init() must follow a connected open(). The queue keeps the order below, and each
            // step starts only after the previous one's callback or timeout.
            if (!isOpened()) {
                gLogger.d(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
                return 3002;
            }

            // Discovery is queued first because GattInitThread reads mGatt.getServices(), which
            // holds the remote services only after onServicesDiscovered.
            discoverServices();

            // Values of 0 or below are skipped. Example: with priority 1 and LE transport, the
            // queue becomes DISCOVER_SERVICES, SET_CONNECTION_PRIORITY, SET_MTU, INITIALIZE_TXRX.
            if (mGattLinkParam.getConnPriority() > 0) {
                setConnectionPriority(mGattLinkParam.getConnPriority());
            }

            // The MTU is negotiated only for the LE transport.
            if (mGattLinkParam.getTargetTransport() == GattLinkParam.TransportEnum.LE) {
                setMtu(mGattLinkParam.getMtu());
            }

            addTask(GattTask.createInitTxRxTask(mGatt, mGattLinkParam));

        return 0;
    }

    /**
     * 关闭已有的蓝牙GATT链接
     */
    @Override
    public final int close() {
        gLogger.d(TAG, "function = close()");

        // Closing is asynchronous. Only a DISCONNECT task is queued, and the link is torn down
        // when onConnectionStateChange reports the disconnect.
        if (!isOpened()) {
            gLogger.d(TAG, "error = GATT is not connected!");
            return 3002;
        }

        addTask(GattTask.createDisconnectTask(mGatt));

        return 0;
    }

    /**
     * 销毁丢弃当前蓝牙GATT链接，关闭连接监听接口
     */
    @Override
    public final void destroy() {
        gLogger.d(TAG, "function = destroy()");

        // Listeners are removed before closing, so the disconnect that follows is reported to no
        // one. Scanning is stopped, and the return code of close() is ignored.
        mGattListenerMgr.clearListener();
        stopCheckConnectable();
        close();
    }

    /**
     * 获取当前蓝牙GATT链接的状态
     */
    @Override
    public final boolean isOpened() {
        return mIsConnected;
    }

    /**
     *  向 tx characteristic 写入数据
     *
     * @param data The data buffer to be written.
     * @return  0：已加入写入任务；3002：未连接
     */
    @Override
    public final int write(byte[] data) {
        // mTxCharacteristic is set only by GattInitThread, so a write made before init has found
        // it passes a null characteristic to the queued task.
        return writeCharacteristic(mTxCharacteristic, data);
    }

    /** 开始检测可连接的设备 */
    @Override
    public final void startCheckConnectable() {
        gLogger.d(TAG, "function = startCheckConnectable");

        synchronized (mFlowLock) {
            // Starting a reconnect scan also ends the device-count monitoring started by
            // startCheckLeaConnectedDevices, so this method never leaves both running.
            if (mTimerForCheckProfile != null) {
                mTimerForCheckProfile.cancel();
                mTimerForCheckProfile = null;
            }

            if (mTimerTaskForCheckProfile != null) {
                mTimerTaskForCheckProfile.cancel();
                mTimerTaskForCheckProfile = null;
            }

            // scanLE checks the same flag, so repeated calls start only one scan.
            if (!mIsScanning) {
                scanLE(true);
            }
        }
      }

    /** 停止检测可连接的设备 */
    @Override
    public final void stopCheckConnectable() {
        synchronized (mFlowLock) {
            if (mIsScanning) {
                scanLE(false);
            }
        }
    }

    /** 设置重新连接的参数 */
    @Override
    public final void setReconnectParam(int scanPeriodMS, int maxScanRetryCnt, int connReqDelayMS) {
        gLogger.d(TAG, "function = setReconnectParam: periodMS: " + scanPeriodMS + "; maxLoopCount: " + maxScanRetryCnt + "; reconnectDelayMS: " + connReqDelayMS);

        // The total scan time is the product of the two values: scanPeriodMS 30000 and
        // maxScanRetryCnt 8 give 240000 ms, the default. It applies to the next scan started and
        // also sets the LE Audio check cap, here 240000 / 3000 = 80. If the product overflows int
        // to a negative value, Timer.schedule throws in the delayed start. That exception is
        // caught and logged after the legacy scan has already started.
        TIMEOUT_MS_OF_BLE_SCAN = scanPeriodMS * maxScanRetryCnt;
        DELAY_MS_TO_NOTIFY_CONNECTABLE = connReqDelayMS;
    }

    /**
     * 启用或禁用来自给定 GATT 特性的通知
     *
     * 启用后，远程设备的通知将触发{@link BluetoothGattCallback#onCharacteristicChanged}回调。
     *
     * @param characteristic    目标特征
     * @param isEnabled     设置为 true 表示启用通知，设置为 false 表示禁用通知
     * @return true, 如果已加入设置通知的任务
     */
    public final boolean setNotification(BluetoothGattCharacteristic characteristic, boolean isEnabled) {
        synchronized (this) {
            gLogger.d(TAG, "function = setNotification(): charUUID: " + characteristic.getUuid().toString() + "; isEnabled: " + isEnabled);

            if (isOpened()) {
                // Only characteristics with PROPERTY_NOTIFY are accepted, so an indication-only
                // characteristic returns false here.
                int propertyFlags = characteristic.getProperties();
                //检查该特征是否支持通知（PROPERTY_NOTIFY, 0x10）
                if ((propertyFlags & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    gLogger.e(TAG, "error = Cannot find PROPERTY_NOTIFY");
                    return false;
                }

                // Completion comes from onDescriptorWrite, which reports the new notification
                // state to listeners.
                addTask(GattTask.createSetNotificationTask(mGatt, characteristic, isEnabled));
                return true;
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return false;
        }
    }

    /**
     * 设置GATT服务器的MTU长度
     *
     * @param mtu Maximum Transmission Unit
     * @return true, 若已加入设置MTU的任务
     */
    public final boolean setMtu(int mtu) {
        synchronized (this) {
            gLogger.d(TAG, "function = setMtu(): mtu: " + mtu);

            if (isOpened()) {
                // The result arrives in onMtuChanged, which ends the SET_MTU task.
                addTask(GattTask.createSetMtuTask(mGatt, mtu));
                return true;
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return false;
        }
    }

    /**
     * 蓝牙GATT设置连接优先级，参见{@link GattController#doSetConnectionPriority(ConnectionPriorityParam)}
     *
     * @param priority
     *  BluetoothGatt.CONNECTION_PRIORITY_BALANCED: 0
     *  BluetoothGatt.CONNECTION_PRIORITY_HIGH: 1
     *  BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER: 2
     *
     * @return true, 如果已加入请求
     */
    public final boolean setConnectionPriority(int priority) {
        synchronized (this) {
            gLogger.d(TAG, "function = setConnectionPriority(): priority: " + priority);

            if (isOpened()) {
                // No callback ends this request; doSetConnectionPriority advances the queue
                // itself.
                addTask(GattTask.createSetConnectionPriorityTask(mGatt, priority));
                return true;
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return false;
        }
    }

    /**
     * 查找远程设备提供的GATT服务。{@link GattController#doDiscoverServices()}
     *
     * @return true, 如果已加入发现服务的任务
     */
    public final boolean discoverServices() {
        synchronized (this) {
            gLogger.d(TAG, "function = discoverServices()");

            if (isOpened()) {
                addTask(GattTask.createDiscoverServiceTask(mGatt));
                return true;
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return false;
        }
    }

    /**
     * 从关联的远程设备中读取给定特性的值
     *
     * 读取的结果通过{@link BluetoothGattCallback#onCharacteristicRead}回调异步传送。
     *
     * @param characteristic  目标特征以读取。
     * @return true, 如果已加入读取任务。
     */
    public final boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            gLogger.d(TAG, "function = readCharacteristic()");

            if (isOpened()) {
                // The value arrives in onCharacteristicRead and is passed on to listeners as a
                // characteristic change.
                addTask(GattTask.createReadCharacteristicTask(mGatt, characteristic));
                return true;
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return false;
        }
    }

    /**
     * 向关联的远程设备写入给定特性的值
     *
     * 写入的结果通过{@link BluetoothGattCallback#onCharacteristicWrite}回调异步传送。
     *
     * @param characteristic   目标特征写入。
     * @param data             写入的数据。
     * @return 0, 如果已加入写入任务；3002，未连接
     */
    public final int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        synchronized (this) {
            gLogger.d(TAG, "function = writeCharacteristic()");

            if (isOpened()) {
                // The data travels with the task and is set on the characteristic only when the
                // task runs, just before the write is requested.
                addTask(GattTask.createWriteCharacteristicTask(mGatt, characteristic, data));
                return 0;
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return 3002;
        }
    }

    /**
     * 获取远端设备提供的GATT服务
     *
     * @return GATT服务列表；
              如果未连接，则为null
     */
    public final List<BluetoothGattService> getSupportedGattServices() {
        synchronized (this) {
            gLogger.d(TAG, "function = getSupportedGattServices()");

            if (isOpened()) {
                // Before discovery completes, this list holds no remote services.
                return mGatt.getServices();
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return null;
        }
    }

    /**
     * 通过服务和特征UUID获取GattService下的特征属性
     * <p></p>
     * {@link BluetoothGattService} GATT 服务类
     *
     * @param serviceUUID 服务的UUID
     * @param charUUID    特征的UUID
     * @return 特征属性 {@link BluetoothGattCharacteristic}
     */
    public final BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String charUUID) {
        synchronized (this) {
            gLogger.d(TAG, "function = getCharacteristic: serviceUUID: " + serviceUUID + "; charUUID: " + charUUID);

            if (!isOpened()) {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
                return null;
            }

            BluetoothGattService targetService = null;
            List<BluetoothGattService> gattServices = mGatt.getServices();
            // There is no break on a match, so when several services share the UUID the last one
            // in the list is used.
            for (BluetoothGattService service : gattServices) {
                if (service == null) {
                    continue;
                }

                if (service.getUuid() == null) {
                    continue;
                }

                // Service UUIDs are compared as strings without regard to case; a null serviceUUID
                // throws here.
                if (serviceUUID.equalsIgnoreCase(service.getUuid().toString())) {
                    targetService = service;
                }
            }//for-each targetService

            if (targetService == null) {
                gLogger.e(TAG, "error = targetService is null");
                return null;
            }

            // A malformed charUUID makes UUID.fromString throw IllegalArgumentException; an absent
            // characteristic gives null.
            return targetService.getCharacteristic(UUID.fromString(charUUID));
        }
    }

    /**
     * Request RSSI value for remote device
     *
     * @return true, if the readRemoteRssi command is queue
     */
    public final boolean readRemoteRssi() {
        synchronized (this) {
            gLogger.d(TAG, "function = readRemoteRssi()");

            if (isOpened()) {
                // Completion comes from onReadRemoteRssi.
                addTask(GattTask.createReadRemoteRssiTask(mGatt));
                return true;
            } else {
                gLogger.e(TAG, "error = " + mGattLinkParam.getLinkAddress() + " is not connected!");
            }

            return false;
        }
    }

    /**
     * 将任务加入队列，若当前没有正在执行的任务则立即执行
     *
     * @param task GattTask CONNECT、INITIALIZE_TXRX、SET_NOTIFICATION、SET_MTU、SET_CONNECTION_PRIORITY、DISCOVER_SERVICES等任务
     */
    private void addTask(GattTask task) {
        synchronized(mFlowLock) {
            // Tasks run strictly in queue order. A task added while another runs waits until that
            // one's callback posts runNextTask or its timeout fires. With nothing running, the
            // task starts at once on the caller's thread.
            mTaskQueue.offer(task);

            if (mRunningTask == null) {
                runNextTask();
            }
        }
    }

    /**
     * Takes the next {@link GattTask} from the queue and executes it. </br>
     * 从队列中取出下一个{@link GattTask}并执行。
     *
     * @see #addTask
     */
    private void runNextTask() {
        gLogger.d(TAG, "function = runNextTask()");

        synchronized(mFlowLock) {
            // Disarms the finished task's timeout before the next task arms its own, so the old
            // timer cannot end the new task.
            if (mTaskTimer != null) {
                mTaskTimer.cancel();
                mTaskTimer = null;
            }

            if (mTaskTimerTask != null) {
                mTaskTimerTask.cancel();
                mTaskTimerTask = null;
            }

            mRunningTask = mTaskQueue.poll();

            // An empty queue leaves mRunningTask null, so the next addTask starts its task at
            // once.
            if (mRunningTask == null) {
                gLogger.d(TAG, "state = TaskQueue is empty!");
                return;
            }

            // If the next task cannot start, listeners get onGattTaskTimeout with -1 as the
            // timeout value; the queue is not advanced here.
            if (!execTask(mRunningTask)) {
                gLogger.e(TAG, "error = Failed in execTask: " + mRunningTask.getType().name());
                mGattListenerMgr.onGattTaskTimeout(mGatt, mRunningTask.getType().toString(), -1);
            }
        }
    }

    /**
     * 重试当前任务
     *
     * @return true, 如果重试已执行成功
     */
    private boolean runTaskRetry() {
        synchronized(mFlowLock) {
            // The running task is retried while its retry count is below its maximum. Example with
            // a maximum of 2: the first failure sets the count to 1 and re-executes, and the
            // second sets it to 2. The third finds 2 == 2, disarms the timeout and returns false,
            // so the caller reports the failure and closes.
            if (mRunningTask == null || mRunningTask.getRetryCount() == mRunningTask.getMaxRetryCount()) {
                if (mTaskTimer != null) {
                    mTaskTimer.cancel();
                    mTaskTimer = null;
                }

                if (mTaskTimerTask != null) {
                    mTaskTimerTask.cancel();
                    mTaskTimerTask = null;
                }

                return false;
            }

            mRunningTask.setRetryCount(mRunningTask.getRetryCount() + 1);
            gLogger.d(TAG, "state = " + mRunningTask.getType().name() + " retry count= " + mRunningTask.getRetryCount());

            // Re-executing arms a fresh timeout. If the retry cannot start, false goes back to the
            // caller, just as when no retry is left.
            return execTask(mRunningTask);
        }
    }

    /**
     * 启动任务超时计时，并按任务类型执行对应的操作
     *
     * @param task 要执行的任务
     *             { CONNECT、INITIALIZE_TXRX、DISCONNECT、SET_NOTIFICATION、SET_MTU、
     *               SET_CONNECTION_PRIORITY、DISCOVER_SERVICES WRITE_CHARACTERISTIC、
     *               READ_CHARACTERISTIC、WRITE_DESCRIPTOR、READ_REMOTE-RSSI }
     * @return true, 任务已成功启动
     */
    private boolean execTask(GattTask task) {
        try {
            gLogger.d(TAG, "state = execTask: " + task.getType().name());

            // The timeout is armed before the operation starts, so a task whose callback never
            // comes is still ended by GattTimeoutTask after task.getTimeoutMs().
            if (mTaskTimer != null) {
                mTaskTimer.cancel();
                mTaskTimer = null;
            }

            if (mTaskTimerTask != null) {
                mTaskTimerTask.cancel();
                mTaskTimerTask = null;
            }

            mTaskTimer = new Timer();
            mTaskTimerTask = new GattTimeoutTask();
            mTaskTimer.schedule(mTaskTimerTask, task.getTimeoutMs());

            switch (task.getType()) {
                case CONNECT:
                    /** 任务为ConnectParam,根据ConnectParam 执行doConnect */
                    if (doConnect(task.getConnectParam()) != 0) {
                        return false;
                    }
                    break;

                // INITIALIZE_TXRX only starts GattInitThread here; the task ends in
                // onDescriptorWrite or when that thread reports a failure.
                case INITIALIZE_TXRX:
                    if (doInitializeTxRx(task.getGatt(), task.getGattLinkParam()) != 0) {
                        return false;
                    }
                    break;

                // DISCONNECT ends through onConnectionStateChange, whose closeGatt clears the
                // running task and the queue.
                case DISCONNECT:
                    if (doDisconnect(task.getGatt()) != 0) {
                        return false;
                    }
                    break;

                case DISCOVER_SERVICES:
                    if (doDiscoverServices() != 0) {
                        return false;
                    }
                    break;

                // These types return the start result of their operation directly; SET_MTU and
                // READ_REMOTE_RSSI report true whenever the link is open.
                case SET_MTU:
                    return doSetMTU(task.getMtuParam());

                case SET_CONNECTION_PRIORITY:
                    return doSetConnectionPriority(task.getConnectionPriorityParam());

                case SET_NOTIFICATION:
                    return doSetNotification(task.getNotificationParam());

                case WRITE_CHARACTERISTIC:
                    return doWriteCharacteristic(task.getWriteCharacteristicParam());

                case READ_CHARACTERISTIC:
                    return doReadCharacteristic(task.getReadCharacteristicParam());

                case WRITE_DESCRIPTOR:
                    return doWriteDescriptor(task.getWriteDescriptorParam());

                case READ_REMOTE_RSSI:
                    return doReadRemoteRssi();

                default:
                    return false;
            }
        } catch (Exception e) {
            // Any exception while starting reports code 3021 with the task type and closes the
            // link, which drops every queued task.
            gLogger.e(e);
            mGattListenerMgr.onGattFailed(mGatt, task.getType().name(), 3021);
            closeGatt();
            return false;
        }

        return true;
    }
    /**
     * 对目标设备发起GATT连接
     *
     * @param connectParam 连接参数
     * @return 0: 已发起连接  3001：connectGatt 返回 null
     */
    private int doConnect(ConnectParam connectParam) {
        gLogger.d(TAG, "function = doConnect: " + connectParam.getTargetBtDevice().getAddress());
        gLogger.d(TAG, "Transport: " + connectParam.getTargetTransport());

        // Scanning for the device is stopped before connecting. This also cancels the scan
        // timeout, so it cannot report a scan failure during the connection.
        stopCheckConnectable();

        // autoConnect is false, so this is a direct connection bounded by the CONNECT task
        // timeout. The transport comes from the link parameters. The client of a failed attempt
        // is closed before a retry makes a new one.
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = connectParam.getTargetBtDevice().connectGatt(mContext, false, mGattCallback, connectParam.getTargetTransport());
        // A null client returns 3001, and execTask then reports that the task could not start.
        if (mGatt == null) {
            gLogger.e(TAG, "error = " + "connectGatt return null");
            return 3001;
        }

        return 0;
    }

    /**
     * GATT服务初始化(TX/RX Characteristic) 和设置通知
     *
     * @return 0
     */
    private int doInitializeTxRx(BluetoothGatt gatt, GattLinkParam gattLinkParam) {
        gLogger.d(TAG, "function = doInitializeTxRx()");

        // The thread is given the services of mGatt. The result code is 0 even when no thread is
        // started.
        if (gatt != null) {
            gLogger.d(TAG, "variable = BDA: " + gatt.getDevice().getAddress());
            new GattInitThread(mGatt.getServices()).start();
        }

        return 0;
    }

    /**
     * 断开给定的GATT连接
     * @return 0
     */
    private int doDisconnect(BluetoothGatt gatt) {
        if (gatt != null) {
            gLogger.d(TAG, "state = Trying to disconnect gatt: " + gatt.getDevice().getAddress());
            // This only requests the disconnect; the client is closed when onConnectionStateChange
            // reports it.
            gatt.disconnect();
        }

        return 0;
    }

    /** 取消任务计时，断开并关闭GATT，清空任务队列 */
    private void closeGatt() {
        gLogger.d(TAG, "function = closeGatt()");

        // Runs under mFlowLock, so it cannot interleave with a task being queued or started. Tasks
        // dropped from the queue are discarded without any listener call. mIsConnected is not
        // changed here; onConnectionStateChange keeps it up to date.
        synchronized (mFlowLock) {
            if (mTaskTimer != null) {
                mTaskTimer.cancel();
                mTaskTimer = null;
            }

            if (mTaskTimerTask != null) {
                mTaskTimerTask.cancel();
                mTaskTimerTask = null;
            }

            // disconnect then close releases the client, and a later open() builds a new one.
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }

            mRunningTask = null;
            mTaskQueue.clear();
        }
    }

    /**
     * 发现远端的GATT Services
     *
     * 结果由 mGattCallback 的 onServicesDiscovered 回调
     *
     * @return 0: 成功
     *         3002: 未打开GATT
     *         3011：已打开GATT，但不可以进行远程服务发现
     */
    private int doDiscoverServices() {
        gLogger.d(TAG, "function = doDiscoverServices()");

        if (mGatt == null) {
            gLogger.e(TAG, "error = gatt is null");
            return 3002;
        } else if (!isOpened()) {
            gLogger.e(TAG, "error = gatt is not connected");
            return 3002;
        }

        gLogger.d(TAG, "state = discoverServices: " + mGatt.getDevice().getAddress());

        // A false result from discoverServices maps to 3011, which makes execTask report a start
        // failure.
        return mGatt.discoverServices() ? 0 :
                                          3011;
    }

    /**
     * 调用 GATT 服务器以请求更改 ATT MTU
     * @return false: GATT未连接
     *
     * @see {@link BluetoothGatt#requestMtu(int)}
     */
    private boolean doSetMTU(MtuParam mtuParam) {
        gLogger.d(TAG, "function = doSetMTU()");

        if (!isOpened()) {
            gLogger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // The boolean from requestMtu is not checked; the task ends in onMtuChanged or by timeout.
        mGatt.requestMtu(mtuParam.getTargetMTU());
        return true;
    }

    /**
     * 用于更新连接参数的 Connection Priority，请求后直接执行下一个任务
     *
     * @return false: GATT未连接
     *
     * @see {@link BluetoothGatt#requestConnectionPriority(int)}
     */
    private boolean doSetConnectionPriority(ConnectionPriorityParam param) {
        gLogger.d(TAG, "function = doSetConnectionPriority()");

        if (!isOpened()) {
            gLogger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // This request has no completion callback here, so the queue is advanced by posting
        // runNextTask right after it.
        mGatt.requestConnectionPriority(param.getTargetConnectionPriority());

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                runNextTask();
            }
        });

        return true;
    }

    /**
     * 启用或禁用给定characteristic的通知，并写入对应的描述符。
     *
     * @param notificationParam
     *
     * @see {@link BluetoothGatt#setCharacteristicNotification(BluetoothGattCharacteristic, boolean)}
     */
    private boolean doSetNotification(NotificationParam notificationParam) {
        gLogger.d(TAG, "function = doSetNotification()");

        if (!isOpened()) {
            gLogger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // Enabling the notification locally is followed by writing the descriptor found under
        // UuidTable.SPEC_GATT_DESCRIPTOR_UUID with the enable or disable value. onDescriptorWrite
        // then ends the task.
        if (!mGatt.setCharacteristicNotification(notificationParam.getTargetCharacteristic(), notificationParam.getTargetState())) {
            gLogger.e(TAG, "error = " + "setCharacteristicNotification return false");
            return false;
        }

        BluetoothGattDescriptor descriptor = notificationParam.getTargetCharacteristic().getDescriptor(UuidTable.SPEC_GATT_DESCRIPTOR_UUID);
        if (descriptor == null) {
            gLogger.e(TAG, "error = " + "getDescriptor return null");
            return false;
        }

        descriptor.setValue(notificationParam.getTargetState() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                                               : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
        // The parent's write type is switched to WRITE_TYPE_DEFAULT for the descriptor write
        // request and put back afterwards, so later characteristic writes keep the type they had.
        int writeType = parentCharacteristic.getWriteType();
        parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);  //Write with response
        if (!mGatt.writeDescriptor(descriptor)) {
            gLogger.e(TAG, "error = " + "writeDescriptor return false");
            return false;
        }
        parentCharacteristic.setWriteType(writeType);

        return true;
    }

    /**
     * 将特征值写到给定characteristic所依附的远端服务器
     *
     * @param writeCharacteristicParam 存有BluetoothGatt、BluetoothGattCharacteristic、byte[]参数
     */
    private boolean doWriteCharacteristic(WriteCharacteristicParam writeCharacteristicParam) {
        gLogger.d(TAG, "function = doWriteCharacteristic()");

        if (!isOpened()) {
            gLogger.e(TAG, "error = GATT is not connected");
            return false;
        }

        BluetoothGattCharacteristic characteristic = writeCharacteristicParam.getTargetCharacteristic();

        byte[] targetData = writeCharacteristicParam.getTargetData();

        // The characteristic's own write type is used here and is left unchanged.
        if (!characteristic.setValue(targetData)) {
            gLogger.e(TAG, "error = characteristic.setValue return false");
            return false;
        }
        gLogger.d(TAG, "write = " + Converter.byte2HexStr(targetData));
        return mGatt.writeCharacteristic(characteristic);
    }

    /** 读取给定 characteristic*/
    private boolean doReadCharacteristic(ReadCharacteristicParam readCharacteristicParam) {
        gLogger.d(TAG, "function = doReadCharacteristic()");

        if (!isOpened()) {
            gLogger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // Returns the platform's start result; the value arrives in onCharacteristicRead.
        return mGatt.readCharacteristic(readCharacteristicParam.getTargetCharacteristic());
    }

    /** 写入给定特征的描述符，并写入该特征 */
    private boolean doWriteDescriptor(WriteDescriptorParam writeDescriptorParam) {
        gLogger.d(TAG, "function = doWriteDescriptor()");

        if (!isOpened()) {
            gLogger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // The descriptor is looked up under the task's UUID and set to the task's value, with the
        // same write-type switch as doSetNotification.
        BluetoothGattDescriptor descriptor = writeDescriptorParam.getTargetCharacteristic().getDescriptor(writeDescriptorParam.getTargetUuid());
        if (descriptor == null) {
            gLogger.e(TAG, "error = getDescriptor return null");
            return false;
        }
        descriptor.setValue(writeDescriptorParam.getTargetValue());

        BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
        int writeType = parentCharacteristic.getWriteType();
        parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);  //Write with response
        if (!mGatt.writeDescriptor(descriptor)) {
            gLogger.e(TAG, "error = writeDescriptor return false");
            return false;
        }
        parentCharacteristic.setWriteType(writeType);

        // After the descriptor write is requested, the parent characteristic is written with
        // whatever value it holds. That call's result becomes the task's start result, and
        // onDescriptorWrite ends the task.
        return mGatt.writeCharacteristic(writeDescriptorParam.getTargetCharacteristic());
    }

    /** 请求读取远端设备的rssi值 */
    private boolean doReadRemoteRssi() {
        gLogger.d(TAG, "function = doReadRemoteRssi()");

        if (!isOpened()) {
            gLogger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // The result of readRemoteRssi is not checked; onReadRemoteRssi ends the task.
        mGatt.readRemoteRssi();

        return true;
    }

    /**
     * 开始或停止扫描目标设备
     * （含扫描超时及 LE Audio 连接的定时检查）
     *
     * @param isEnable true：开始扫描；false：停止扫描
     */
    private void scanLE(boolean isEnable) {
        // Scanning starts 100 ms later on the main looper, while mIsScanning is set at once so
        // repeated calls do nothing. If stop is called within those 100 ms, mIsScanning is already
        // false and the posted runnable starts nothing.
        if (isEnable && !mIsScanning) {
            mIsScanning = true;

            gLogger.d(TAG, "variable = TIMEOUT_MS_OF_BLE_SCAN: " + TIMEOUT_MS_OF_BLE_SCAN);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mIsScanning) {
                        return;
                    }
                    try {
                        // On Android 13 and later, the LE Audio check timer starts before the
                        // legacy scan, counting from zero for this scan.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {//Android 13(T)
                            gLogger.d(TAG, "state = getLEAProfile amd startLeScan");

                            /** 定时检查 LE Audio 已连接的设备 */
                            mCountLeaScan = 0;
                            mScanLeaTimer = new Timer();
                            mScanLeaTimerTask = new LEAScanTimeoutTask();
                            mScanLeaTimer.schedule(mScanLeaTimerTask, DELAY_MS_OF_LEA_SCAN, PERIOD_MS_OF_LEA_SCAN);
                        }

                        gLogger.d(TAG, "state = startLeScan");
                        // Matches come through mLeScanCallback. The scan runs until a match,
                        // stopCheckConnectable or ScanTimeoutTask ends it.
                        mBluetoothAdapter.startLeScan(mLeScanCallback);

                        /** 扫描超时计时 */
                        mScanTimer = new Timer();
                        mScanTimerTask = new ScanTimeoutTask();
                        mScanTimer.schedule(mScanTimerTask, TIMEOUT_MS_OF_BLE_SCAN);
                        // Listeners learn that the scan is running only once both the scan and its
                        // timeout have started. An exception before this point skips the call and
                        // leaves mIsScanning true.
                        mGattListenerMgr.onGattWaitingReady();
                    } catch (Exception e) {
                        gLogger.e(e);
                    }
                }
            }, 100);
        } else if (!isEnable && mIsScanning) {
            // Stopping cancels both the scan timeout and the LE Audio check timer before the
            // legacy scan is stopped. Each timer is nulled, so the next scan creates fresh ones.
            mIsScanning = false;

            if (mScanTimer != null) {
                mScanTimer.cancel();
                mScanTimer = null;
            }

            if (mScanTimerTask != null) {
                mScanTimerTask.cancel();
                mScanTimerTask = null;
            }

            if (mScanLeaTimer != null) {
                mScanLeaTimer.cancel();
                mScanLeaTimer = null;
            }

            if (mScanLeaTimerTask != null) {
                mScanLeaTimerTask.cancel();
                mScanLeaTimerTask = null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gLogger.d(TAG, "state = stopLEAScan");
                mCountLeaScan = TIMEOUT_MS_OF_BLE_SCAN / PERIOD_MS_OF_LEA_SCAN;
            }

            gLogger.d(TAG, "state = stopLeScan");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /*
    * 找到目标设备后停止扫描，并延迟通知可重新连接
    *
    * */
    final void doDeviceFoundAction (BluetoothDevice device) {
        /** 停止扫描及相关计时 */
        stopCheckConnectable();

        // The notice is posted to the main looper after DELAY_MS_TO_NOTIFY_CONNECTABLE, 2000 ms by
        // default; after setReconnectParam with connReqDelayMS 500 it comes 500 ms after the
        // match. It carries the address of the device that was found.
        gLogger.d(TAG, "varibale = target bdAddr: " + device.getAddress());
        gLogger.d(TAG, "varibale = DELAY_MS_TO_NOTIFY_CONNECTABLE: " + DELAY_MS_TO_NOTIFY_CONNECTABLE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGattListenerMgr.onGattReadyToReconnect(device.getAddress()); //device.getAddress: 找到的目标设备地址
            }
        }, DELAY_MS_TO_NOTIFY_CONNECTABLE);
    }

    /*
    * 获取当前的蓝牙GATT连接
    * */
    public final BluetoothGatt getBluetoothGatt() {
        return mGatt;
    }

    /**
     * Gets the characteristic for sending characteristic value.
     *
     * @return For sending characteristic value.
     */
    public final BluetoothGattCharacteristic getTxCharacteristic() {
        // Null until init has found the Tx characteristic.
        return mTxCharacteristic;
    }

    /**
     * Gets the characteristic for receiving characteristic changed notification.
     *
     * @return For receiving characteristic changed notification.
     */
    public final BluetoothGattCharacteristic getRxCharacteristic() {
        return mRxCharacteristic;
    }

    /** 定时检查GATT已连接设备数量的计时器 */
    private Timer mTimerForCheckProfile;
    private TimerTask mTimerTaskForCheckProfile;
    /**
     * Starts the periodic GATT device-count check. The first run comes PERIOD_MS_TO_CHECK_PROFILE
     * (6000 ms) after the call, then every 6000 ms. A check timer that is already running is
     * replaced, and startCheckConnectable cancels it.
     */
    public final void startCheckLeaConnectedDevices() {
        gLogger.d(TAG, "function = startCheckLeaConnectedDevices");

        synchronized (mFlowLock) {
            if (mTimerForCheckProfile != null) {
                mTimerForCheckProfile.cancel();
                mTimerForCheckProfile = null;
            }

            if (mTimerTaskForCheckProfile != null) {
                mTimerTaskForCheckProfile.cancel();
                mTimerTaskForCheckProfile = null;
            }

            mTimerTaskForCheckProfile = new CheckProfileTask();
            mTimerForCheckProfile = new Timer();
            mTimerForCheckProfile.schedule(mTimerTaskForCheckProfile, PERIOD_MS_TO_CHECK_PROFILE, PERIOD_MS_TO_CHECK_PROFILE);
        }
      }

    /**
     * Stops the count check. mGattDeviceCnt keeps its last value, so a later start compares
     * against that count instead of taking a new baseline.
     */
    public final void stopCheckLeaConnectedDevices() {
        synchronized (mFlowLock) {
            if (mTimerForCheckProfile != null) {
                mTimerForCheckProfile.cancel();
                mTimerForCheckProfile = null;
            }

            if (mTimerTaskForCheckProfile != null) {
                mTimerTaskForCheckProfile.cancel();
                mTimerTaskForCheckProfile = null;
            }
        }
    }
    class CheckProfileTask extends TimerTask {
        @Override
        public final void run() {
            if (mBluetoothManager == null) {
                return;
            }

            gLogger.d(TAG, "variable = PERIOD_MS_TO_CHECK_PROFILE: " + PERIOD_MS_TO_CHECK_PROFILE);

            //GATT connected devices
            List<BluetoothDevice> gattDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            int deviceCnt = gattDevices.size();

            // The first run, with mGattDeviceCnt at -1, only records the baseline. After that, any
            // change up or down is reported once, as onGattFailed with code 3031 and a null task
            // type, and becomes the new baseline. Example: baseline 2, then 1 device gives a
            // report and a baseline of 1; back to 2 gives another report.
            if (mGattDeviceCnt == -1) {
                gLogger.d(TAG, "variable = INITIAL_GATT_CONNECTED_DEVICE_CNT: " + deviceCnt);
                mGattDeviceCnt = deviceCnt;

                for (int i = 0; i < deviceCnt; i++) {
                    gLogger.d(TAG, "GATT_device = " + gattDevices.get(i).getName() + ", GATT_address=" + gattDevices.get(i).getAddress());
                }
            } else if (mGattDeviceCnt != deviceCnt) {
                gLogger.d(TAG, "variable = GATT_CONNECTED_DEVICE_CNT_CHANGED: " + deviceCnt);
                mGattDeviceCnt = deviceCnt;

                for (int i = 0; i < deviceCnt; i++) {
                    gLogger.d(TAG, "GATT_device = " + gattDevices.get(i).getName() + ", GATT_address=" + gattDevices.get(i).getAddress());
                }

                mGattListenerMgr.onGattFailed(mGatt, null, 3031);
            }
        }
    }

    /**
     * Runs the Tx/Rx lookup and the Rx notification request off the caller's thread, using the
     * service list captured when the thread was made.
     */
    class GattInitThread extends Thread {

        final List<BluetoothGattService> mGattServices;

        public GattInitThread(List<BluetoothGattService> serviceList) {
            this.mGattServices = serviceList;
        }

        @Override
        public final void run() {
            gLogger.d(TAG, "state = GattInitThread is running");

            // When both characteristics are found and Rx supports notify, the queue is left for
            // onDescriptorWrite to advance. If doSetNotification fails, the failure is reported
            // and the queue advances at once.
            boolean isSuccess = true;
            /** 是否找到跟TX/RX对应的Characteristics */
            if (isTxRxCharcFound(mGattServices)) {

                int propertyFlags = mRxCharacteristic.getProperties();
                //检查 Rx 特征是否支持通知（PROPERTY_NOTIFY, 0x10）
                if ((propertyFlags & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    gLogger.e(TAG, "error = Cannot find PROPERTY_NOTIFY");
                    isSuccess = false;
                } else {
                    // doSetNotification is called directly instead of being queued, because
                    // INITIALIZE_TXRX is the running task; the descriptor callback that follows
                    // ends that task.
                    isSuccess = doSetNotification(new NotificationParam(mGatt, mRxCharacteristic, true));
                }

                if (!isSuccess) {
                    gLogger.e(TAG, "error = failed in setNotification");
                    mGattListenerMgr.onGattFailed(mGatt, null, 3010);
                }
            } else {
                // When either characteristic is missing the link is closed, which empties the
                // queue, so the posted runNextTask then finds nothing to run.
                gLogger.e(TAG, "error = failed in isTxRxCharcFound");
                mGattListenerMgr.onGattFailed(mGatt, null, 3010);
                closeGatt();
                isSuccess = false;
            }

            if (!isSuccess) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        /**
         * 在 GattLinkParam 指定的服务中查找 Tx、Rx Characteristic，
         * 找到后分别存入 mTxCharacteristic、mRxCharacteristic。
         *
         * @param gattServices 已发现的Gatt服务集
         * @return true, 当 Tx、Rx Characteristic 都已找到
         */
        private boolean isTxRxCharcFound(List<BluetoothGattService> gattServices) {
            boolean isTxFound = false, isRxFound = false;

            List<BluetoothGattCharacteristic> gattCharacteristics;

            for (BluetoothGattService service : gattServices) {
                // Only services whose UUID equals the configured service UUID are searched. A
                // characteristic that matches both the Tx and the Rx UUID counts only as Tx.
                if (service.getUuid().equals(mGattLinkParam.getServiceUUID())) {
                    gattCharacteristics = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        UUID uuid = characteristic.getUuid();

                        if (uuid.equals(mGattLinkParam.getTxUUID())) {
                            gLogger.d(TAG, "state = Tx Characteristic found");

                            mTxCharacteristic = characteristic;
                            isTxFound = true;
                        } else if (uuid.equals(mGattLinkParam.getRxUUID())) {
                            gLogger.d(TAG, "state = Rx Characteristic found");

                            mRxCharacteristic = characteristic;
                            isRxFound = true;
                        }
                    }
                }
            }

            // Both must be found. On a partial match, the one that was found stays stored in its
            // field.
            return isTxFound && isRxFound;
        }
    }

    /**
     * One instance is armed by each execTask call with that task's timeout; runNextTask,
     * runTaskRetry and closeGatt disarm it by cancelling the timer and the task together.
     */
    class GattTimeoutTask extends TimerTask {

        @Override
        public final void run() {
            // Timeout handling runs under the same lock as addTask and runNextTask, so a timeout
            // cannot interleave with a task being queued or started. A timed-out CONNECT is
            // terminal: the failure is reported with 3001, then the disconnect that the closed
            // client never calls back, and closeGatt() empties the whole queue, so nothing queued
            // behind the connect ever runs. Any other task type only reports a timeout and then
            // moves on to the next queued task.
            synchronized (mFlowLock) {
                if (mRunningTask != null) {
                    if (mRunningTask.getType() == GattTask.TaskType.CONNECT) {
                        mGattListenerMgr.onGattFailed(mRunningTask.getGatt(), mRunningTask.getType().toString(), 3001);
                        mGattListenerMgr.onGattDisconnected(mRunningTask.getGatt());
                        closeGatt();
                        return;
                    } else {
                        mGattListenerMgr.onGattTaskTimeout(mRunningTask.getGatt(), mRunningTask.getType().toString(), mRunningTask.getTimeoutMs());
                    }
                }

                runNextTask();
            }
          }
      }

    /**
     * 超出蓝牙扫描周期时间。
     */
    class ScanTimeoutTask extends TimerTask {

        /**
         * Runs on the timer's thread once the scan has lasted TIMEOUT_MS_OF_BLE_SCAN (240000 ms by
         * default) without a match. The failure is reported with a null client and the task name
         * SCAN.
         */
        @Override
        public final void run() {
            /** 停止扫描及相关计时 */
            stopCheckConnectable();

            /** 扫描超时仍未找到目标设备，通知失败（3001） */
            mGattListenerMgr.onGattFailed(null, "SCAN", 3001);
        }
    }

    /**
     * Each run below the cap binds a new LE Audio proxy, whose connected devices
     * LEAProfileServiceListener checks before closing it. Once the count reaches
     * TIMEOUT_MS_OF_BLE_SCAN / PERIOD_MS_OF_LEA_SCAN, the scan is stopped from here.
     */
    class LEAScanTimeoutTask extends TimerTask {

        @Override
        public final void run() {
            /** 未超过扫描总时长时，获取 LE Audio Profile 代理检查已连接的设备；
             * 超过则停止扫描
             */
            if (mCountLeaScan < (TIMEOUT_MS_OF_BLE_SCAN / PERIOD_MS_OF_LEA_SCAN)) {
                mCountLeaScan += 1;

                /** 从当前上下文获取一个 Profile 代理对象
                 * @see {@link GattController.LEAProfileServiceListener}
                */
                mLeaProfileServiceListener = new LEAProfileServiceListener();
                // The proxy arrives asynchronously in onServiceConnected, and the listener field
                // is replaced on every run.
                mBluetoothAdapter.getProfileProxy(mContext, mLeaProfileServiceListener, BluetoothProfile.LE_AUDIO);
            }
            else {
                stopCheckConnectable();
            }
        }
    }
}
