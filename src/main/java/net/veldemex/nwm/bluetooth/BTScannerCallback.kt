package net.veldemex.nwm.bluetooth

import android.bluetooth.BluetoothDevice
import net.veldemex.nwm.data.DeviceTypeID

/**
 * ### BTScannerCallback
 * The BTScannerCallback interface defines the callback functions for a callback instance of the BTScanner class.
 */
interface BTScannerCallback {

	/**
	 * onScanResult callback for BTScanner instance. The same device may be reported more than once.
	 * @param deviceTypeId the device type the advertisement was classified as (one of the targets)
	 * @param device the bluetooth device found by the scan
	 */
	fun onScanResult(deviceTypeId: DeviceTypeID, device: BluetoothDevice)

	/**
	 * onScanFailed callback for BTScanner instance
	 * @param errorCode the error code of ScanCallback.onScanFailed
	 */
	fun onScanFailed(errorCode: Int)

}
