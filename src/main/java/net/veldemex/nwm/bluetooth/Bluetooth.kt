package net.veldemex.nwm.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.util.MacAddress

/**
 * ### Bluetooth
 * The Bluetooth class wraps the device's Bluetooth adapter for the context that built it. The
 * constructor throws IllegalStateException when the device has no Bluetooth adapter.
 */
class Bluetooth(private val context: Context) {

    /**
     * The adapter is resolved once, at construction. A missing service or adapter throws here, not
     * in later calls.
     */
    private val adapter: BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: throw IllegalStateException("No Bluetooth adapter.")

    /**
     * The activity this object was built with. Only valid when it was built from MainActivity.
     */
    val mainActivity: MainActivity
        get() = context as MainActivity

    /**
     * True when the permissions are granted and the adapter is on.
     */
    fun isAvailable(): Boolean = hasPermission() && isAdapterEnabled()

    /**
     * Checks the same permission set that BTEnabler requests.
     */
    fun hasPermission(): Boolean {
        // From API 31, scan and connect have their own runtime permissions; before that, BLUETOOTH
        // and BLUETOOTH_ADMIN are install-time. Fine location is required on both.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            )
        } else {
            arrayOf(
                android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        // True only when every permission is granted. A single denial makes isAvailable false.
        return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    fun isAdapterEnabled(): Boolean = adapter.isEnabled

    /**
     * The discovery broadcasts are system broadcasts, so the receiver is registered as exported.
     */
    fun registerBroadcastReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Context.RECEIVER_EXPORTED exists from API 33. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun unregisterBroadcastReceiver(receiver: BroadcastReceiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so pair each call with one registerBroadcastReceiver.
        context.unregisterReceiver(receiver)
    }

    @SuppressLint("MissingPermission")
    fun startDiscovery(): Boolean = adapter.startDiscovery()

    @SuppressLint("MissingPermission")
    fun cancelDiscovery(): Boolean = adapter.cancelDiscovery()

    /**
     * The comparison ignores case, since the adapter's address form need not match
     * MacAddress.toString. A null bonded set counts as not bonded.
     */
    @SuppressLint("MissingPermission")
    fun isBondedDevice(mac: MacAddress): Boolean =
        adapter.bondedDevices?.any { mac.toString().equals(it.address, ignoreCase = true) } ?: false

    /**
     * MacAddress.toString gives the upper-case form that getRemoteDevice requires.
     */
    fun getBluetoothDevice(mac: MacAddress): BluetoothDevice = adapter.getRemoteDevice(mac.toString())

    /**
     * Null while the adapter is off.
     */
    fun getBluetoothLeScanner(): BluetoothLeScanner? = adapter.bluetoothLeScanner
}
