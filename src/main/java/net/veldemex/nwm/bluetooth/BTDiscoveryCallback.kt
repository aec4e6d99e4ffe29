package net.veldemex.nwm.bluetooth

import android.bluetooth.BluetoothDevice

/**
 * ### BTDiscoveryCallback
 * The BTDiscoveryCallback interface defines the callback function for a callback instance of the BTDiscovery class.
 */
interface BTDiscoveryCallback {

	/**
	 * onDeviceFound callback for BTDiscovery instance
	 * @param device the bluetooth device found by the discovery
	 */
	fun onDeviceFound(device: BluetoothDevice)
	/**
	 * onDiscoveryStarted callback for BTDiscovery instance
	 */
	fun onDiscoveryStarted()

	/**
	 * onDiscoveryFinished callback for BTDiscovery instance
	 */
	fun onDiscoveryFinished()
	
}
