/*
 * Runs Bluetooth classic discovery and a BLE scan side by side, and reports only the devices that
 * both of them found, each paired with the device type ID from the BLE scan. onCreate builds the
 * Bluetooth helpers. onStartCommand reads the target IDs from the intent, clears the lists and
 * starts both searches. The discovery and scan callbacks fill btDeviceList and bleDeviceList, and
 * onDeviceListUpdated merges matching addresses into deviceList, which clients read through
 * FinderBinder. One ReentrantLock guards the state, the lists and lastError, which the callbacks
 * and the binder readers all share.
 */
package net.veldemex.nwm.finder

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.IBinder
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.veldemex.nwm.bluetooth.BTDiscovery
import net.veldemex.nwm.bluetooth.BTDiscoveryCallback
import net.veldemex.nwm.bluetooth.BTScanner
import net.veldemex.nwm.bluetooth.BTScannerCallback
import net.veldemex.nwm.bluetooth.Bluetooth
import net.veldemex.nwm.data.DeviceTypeID

/**
 * Internal to the module, so FinderConnection logs under the same tag.
 */
internal const val TAG = net.veldemex.nwm.util.Defs.NwmTag

/**
 * Bluetooth device finder service.
 */
class FinderService : Service(), BTDiscoveryCallback, BTScannerCallback {
    companion object {
        const val CTAG = "FinderService"
        const val ARG_TARGET_DEVICETYPEID_LIST = "TargetDeviceTypeID"
    }

    /**
     * The states only move INIT → CREATED → FINDING, and CREATED or FINDING may move to ERROR; no
     * state leads out of ERROR.
     */
    enum class State {
        INIT,
        CREATED,
        FINDING,
        ERROR,
    }

    private val lock = ReentrantLock()
    private var currentState = State.INIT

    private fun getState(): State {
        lock.withLock {
            return currentState
        }
    }

    /**
     * Setting the current state again is accepted and only logged. A rejected change, for example
     * FINDING → CREATED, forces ERROR with INVALID_STATE_TRANSITION and returns false.
     */
    private fun setState(newState: State): Boolean {
        var acceptState = true
        lock.withLock {
            if (currentState != newState) {
                when (currentState) {
                    State.INIT ->
                        acceptState = (newState == State.CREATED)
                    State.CREATED ->
                        acceptState = (newState == State.FINDING || newState == State.ERROR)
                    State.FINDING ->
                        acceptState = (newState == State.ERROR)
                    State.ERROR ->
                        acceptState = false
                }
            }

            if (acceptState) {
                val msg = "$CTAG.setState: State change: $currentState -> $newState"
                Log.i(TAG, msg)
                currentState = newState
            } else {
                val msg = "$CTAG.setState: Invalid state change: " +
                        "$currentState -> $newState (-> ${State.ERROR})"
                Log.w(TAG, msg)
                // Once in ERROR, lastError is left alone, so the first recorded cause is kept.
                if (currentState != State.ERROR) {
                    currentState = State.ERROR
                    lastError = FinderError.INVALID_STATE_TRANSITION
                }
            }
        }

        return acceptState
    }

    private var bluetooth: Bluetooth? = null

    private var btDiscovery: BTDiscovery? = null
    /**
     * The element types allow null, but the callbacks only ever add non-null entries.
     */
    private var btDeviceList = mutableListOf<BluetoothDevice?>()

    private var bleScanner: BTScanner? = null
    private var bleDeviceList = mutableListOf<Pair<DeviceTypeID, BluetoothDevice>?>()

    /**
     * Holds only the merged pairs; it is cleared at each start and read only as a copy.
     */
    private val deviceList = mutableListOf<Pair<DeviceTypeID, BluetoothDevice>>()

    private val binder = FinderBinder(this)
    private var lastError = FinderError.NONE

    override fun onCreate() {
        val msg = "$CTAG.onCreate"
        Log.i(TAG, msg)

        super.onCreate()

        // These helpers are created once per service instance; start dereferences them with !!,
        // relying on onCreate having run first.
        bluetooth = Bluetooth(this)
        btDiscovery = BTDiscovery(bluetooth!!, this)
        bleScanner = BTScanner(bluetooth!!, this)

        setState(State.CREATED)
    }

    override fun onDestroy() {
        val msg = "$CTAG.onDestroy"
        Log.i(TAG, msg)

        stop()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val msg = "$CTAG.onStartCommand"
        Log.i(TAG, msg)

        super.onStartCommand(intent, flags, startId)

        // IDs that map to DeviceTypeID.NONE are dropped; a missing extra gives an empty list,
        // which is passed on to the scanner unchanged.
        val targetDeviceTypeIdList = (intent?.getIntArrayExtra(ARG_TARGET_DEVICETYPEID_LIST) ?: intArrayOf())
            .map { DeviceTypeID.fromInt(it) }
            .filter { it != DeviceTypeID.NONE }

        // A repeated start command while finding is ignored, so the first target list stays in
        // use. After ERROR, setState fails but the found lists are still cleared and start still
        // runs.
        if (getState() != State.FINDING) {
            setState(State.FINDING)
            clearDeviceList()
            start(targetDeviceTypeIdList)
        }

        // START_NOT_STICKY tells the system not to recreate the service if its process is killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        val msg = "$CTAG.onBind"
        Log.i(TAG, msg)

        // Every client gets the same binder object, which gives direct access to this service
        // instance.
        return binder
    }

    override fun onRebind(intent: Intent?) {
        val msg = "$CTAG.onRebind"
        Log.i(TAG, msg)

        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        val msg = "$CTAG.onUnbind"
        Log.i(TAG, msg)

        return super.onUnbind(intent)
    }

    /**
     * Return device list.
     */
    fun getDeviceList(): List<Pair<DeviceTypeID, BluetoothDevice>> {
        lock.withLock {
            // The copy is taken under the lock, so callers can iterate it while the callbacks keep
            // adding entries.
            return deviceList.toList()
        }
    }

    /**
     * All three lists are cleared together, so the merged list never keeps pairs from an earlier
     * run.
     */
    private fun clearDeviceList() {
        lock.withLock {
            btDeviceList.clear()
            bleDeviceList.clear()
            deviceList.clear()
        }
    }

    /**
     * Get the last error state.
     */
    fun getError(): FinderError {
        lock.withLock {
            return lastError
        }
    }

    private fun setError(error: FinderError) {
        lock.withLock {
            lastError = error
        }
    }

    /**
     * Start device find process.
     * @param targetDeviceTypeIdList Target device list.
     */
    private fun start(targetDeviceTypeIdList: List<DeviceTypeID>) {
        var msg: String

        // When location is off, or cannot be checked, the service goes to ERROR before either
        // Bluetooth search starts.
        if (!isLocationEnabled()) {
            msg = "$CTAG.start: Location is disabled."
            Log.w(TAG, msg)

            setError(FinderError.LOCATION_DISABLED)
            setState(State.ERROR)

            return
        }

        msg = "$CTAG.start: Starting BTDiscovery."
        Log.i(TAG, msg)

        // Returns before the scanner starts, so there is nothing to stop on this path.
        if (!btDiscovery!!.start()) {
            msg = "$CTAG.start: Failed to start BTDiscovery."
            Log.w(TAG, msg)

            setError(FinderError.BTDISCOVERY_START_ERROR)
            setState(State.ERROR)
            return
        }

        msg = "$CTAG.start: Starting BTScanner."
        Log.i(TAG, msg)

        if (!bleScanner!!.start(targetDeviceTypeIdList)) {
            msg = "$CTAG.start: Failed to start BTScanner."
            Log.w(TAG, msg)

            setError(FinderError.BTSCANNER_START_ERROR)
            setState(State.ERROR)

            // Discovery is already running at this point, so stop ends it after the scanner fails.
            stop()
            return
        }
    }

    /**
     * Stops device find process.
     */
    private fun stop() {
        // The ?. calls leave any helper that was never created untouched, so onDestroy can call
        // this in any state.
        btDiscovery?.stop()
        bleScanner?.stop()
    }

    /**
     * Returns true if location is enabled on the device.
     */
    private fun isLocationEnabled(): Boolean {
        // Returns false when the device lacks the location feature or the LocationManager is
        // unavailable, so such devices always end with LOCATION_DISABLED.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (manager != null)
                return manager.isLocationEnabled
        }

        return false
    }

    /**
     * Called when Bluetooth device is found.
     */
    override fun onDeviceFound(device: BluetoothDevice) {
        val msg = "$CTAG.onDeviceFound: ${device.address}"
        Log.i(TAG, msg)

        val address = device.address
        // Duplicates are detected by a case-insensitive address match, so each classic device is
        // stored once, however often it is reported.
        lock.withLock {
            // if device is already found, skip it.
            val foundDevice = btDeviceList.find { address.equals(it?.address, ignoreCase = true) }

            // add found device to list
            if (foundDevice == null) {
                btDeviceList.add(device)

                // Runs while this callback still holds the lock; the lock is reentrant, so the
                // merge sees a consistent pair of lists.
                onDeviceListUpdated()
            }
        }
    }

    /**
     * Called when Bluetooth discovery is started.
     */
    override fun onDiscoveryStarted() {
        val msg = "$CTAG.onDiscoveryStarted"
        Log.i(TAG, msg)
    }

    /**
     * Called when Bluetooth discovery is finished.
     */
    override fun onDiscoveryFinished() {
        val msg = "$CTAG.onDiscoveryFinished"
        Log.i(TAG, msg)
    }

    /**
     * Add a BLE device to found list if not in the list.
     */
    override fun onScanResult(deviceTypeId: DeviceTypeID, device: BluetoothDevice) {
        val address = device.address

        val msg = "$CTAG.onScanResult: $deviceTypeId/$address"
        Log.i(TAG, msg)

        lock.withLock {
            // if device is already found, skip it.
            val foundDevice = bleDeviceList.find {
                // The same address with a different device type ID counts as a new entry, so one
                // device can appear under several type IDs.
                address.equals(it?.second?.address, ignoreCase = true) &&
                        deviceTypeId == it?.first
            }

            // add found device to list
            if (foundDevice == null) {
                bleDeviceList.add(Pair(deviceTypeId, device))

                onDeviceListUpdated()
            }
        }
    }

    /**
     * Called when Bluetooth scan is failed.
     */
    override fun onScanFailed(errorCode: Int) {
        val msg = "$CTAG.onScanFailed: errorCode=$errorCode"
        Log.i(TAG, msg)

        setError(FinderError.BTSCANNER_ERROR)
        // The service ends in ERROR and both searches are stopped; searching does not resume until
        // the service is created again.
        setState(State.ERROR)

        stop()
    }

    /**
     * Called from onDeviceFound, onScanResult.
     * Update device list when a new device is found.
     * Only devices found by both BTScanner and BTDiscovery are added to deviceList.
     */
    private fun onDeviceListUpdated() {
        // Update device list with the latest found list.
        for (bleDevice in bleDeviceList) {
            // Checks every BLE entry against every classic device on each update. For example, a
            // BLE entry (typeA, AA:BB…) and a classic device with address aa:bb… match and add
            // (typeA, classic device object).
            for (btDevice in btDeviceList) {
                if (bleDevice?.second?.address.equals(btDevice?.address, ignoreCase = true)) {
                    // Find if the device is already added to list.
                    val pair = deviceList.find { (deviceTypeId, device) ->
                        btDevice?.address.equals(device.address, ignoreCase = true) &&
                                bleDevice?.first == deviceTypeId
                    }
                    // If the device is added to list, skip it.
                    if (pair != null)
                        // Skips only this classic device; the loop then goes on checking the
                        // remaining classic devices for the same BLE entry.
                        continue

                    // Add the device to deviceList
                    deviceList.add(Pair(bleDevice!!.first, btDevice!!))
                }
            }
        }
    }
}
