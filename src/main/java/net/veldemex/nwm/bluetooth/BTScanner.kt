package net.veldemex.nwm.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.util.Log
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.mbh001.gatt.GattClient

/**
 * ### BTScanner
 * The BTScanner class starts and stops a BLE scan and reports the devices it classifies as one of
 * the target device types.
 *
 * Classification rule: only advertisements that list the MBH001 custom GATT service
 * (GattClient.SHURI_CUSTOM_SERVICE_UUID) pass the scan filter. The first byte of the service data
 * under that UUID is the device colour, with the same values as the RACE device colour (0x0038):
 * 0 is MBH001_BLACK and 1 is MBH001_GRAY. A result without that byte, or with another value, is
 * not an MBH001 and is ignored.
 */
class BTScanner(private val bluetooth: Bluetooth, private val callback: BTScannerCallback?) : ScanCallback() {

	/**
	 * The scanner of a running scan, null while stopped.
	 */
	private var scanner: BluetoothLeScanner? = null
	/**
	 * Replaced on each start. Results are matched against the targets of the latest start.
	 */
	private var targets = listOf<DeviceTypeID>()

	/**
	 * start scan. Returns false if the scan could not be started.
	 */
	@SuppressLint("MissingPermission")
	fun start(targets: List<DeviceTypeID>): Boolean {
		// A second start while a scan runs returns false instead of registering this callback
		// twice.
		if (scanner != null || !bluetooth.isAvailable()) return false
		val leScanner = bluetooth.getBluetoothLeScanner() ?: return false
		this.targets = targets
		// The system stack applies this filter before onScanResult, so only advertisements listing
		// the MBH001 service reach it.
		val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(GattClient.SHURI_CUSTOM_SERVICE_UUID)).build()
		val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
		Log.i("nwm", "${CTAG}.start: Starting scan for $targets.")
		// Set before startScan, since results may already arrive inside it.
		scanner = leScanner
		try {
			leScanner.startScan(listOf(filter), settings, this)
		} catch (e: Exception) {
			Log.w("nwm", "${CTAG}.start: Failed to start scan: $e")
			// Clearing scanner lets a later start try again.
			scanner = null
			return false
		}
		return true
	}

	/**
	 * stop scan. Does nothing when no scan is running.
	 */
	@SuppressLint("MissingPermission")
	fun stop() {
		val leScanner = scanner ?: return
		// Cleared first, so a second stop returns at once.
		scanner = null
		Log.i("nwm", "${CTAG}.stop: Stopping scan.")
		leScanner.stopScan(this)
	}

	override fun onScanResult(callbackType: Int, result: ScanResult) {
		// firstOrNull gives null when the service data is missing or empty. toInt keeps the sign,
		// so a byte from 0x80 to 0xFF becomes negative and falls to else.
		val color = result.scanRecord?.getServiceData(ParcelUuid(GattClient.SHURI_CUSTOM_SERVICE_UUID))?.firstOrNull()
		val deviceTypeId = when (color?.toInt()) {
			0 -> DeviceTypeID.MBH001_BLACK
			1 -> DeviceTypeID.MBH001_GRAY
			else -> null
		}
		if (deviceTypeId != null && deviceTypeId in targets) {
			Log.i("nwm", "${CTAG}.onScanResult: Found device: $deviceTypeId/${result.device.address}")
			callback?.onScanResult(deviceTypeId, result.device)
		}
	}

	override fun onScanFailed(errorCode: Int) {
		Log.w("nwm", "${CTAG}.onScanFailed: errorCode=$errorCode")
		// The scanner is cleared after a failure so that start can be called again.
		scanner = null
		callback?.onScanFailed(errorCode)
	}

	companion object {
		const val CTAG = "BTScanner"
	}

}
