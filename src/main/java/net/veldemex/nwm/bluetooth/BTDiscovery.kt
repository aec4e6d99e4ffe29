/*
 * Runs one Bluetooth device discovery at a time as a small state machine, with this object acting
 * as its own broadcast receiver. start registers the receiver and asks the adapter to discover.
 * The started, found and finished broadcasts then move the state and are forwarded to the optional
 * callback. Broadcasts that arrive in an unexpected state are ignored. The receiver is
 * unregistered either when the finished broadcast arrives or when starting fails.
 */
package net.veldemex.nwm.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

/**
 * ### BTDiscovery
 * The BTDiscovery class starts and stops a device discovery.
 */
class BTDiscovery(private val bluetooth: Bluetooth, private val callback: BTDiscoveryCallback?) : BroadcastReceiver() {

	/**
	 * STARTING and FINISHING cover the wait between a request to the adapter and its confirming
	 * broadcast.
	 */
	private enum class State {
		IDLE,
		STARTING,
		STARTED,
		FINISHING
	}

	private var state = State.IDLE

	override fun onReceive(context: Context, intent: Intent) {
		when (intent.action) {
			BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
				// STARTED is accepted too, so a discovery that ends on its own without stop still
				// resets the state and unregisters.
				if (state == State.FINISHING || state == State.STARTED) {
					Log.i("nwm", "${CTAG}.onReceive: Discovery stopped.")
					state = State.IDLE
					bluetooth.unregisterBroadcastReceiver(this)
					callback?.onDiscoveryFinished()
				}
			}
			BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
				if (state == State.STARTING) {
					Log.i("nwm", "${CTAG}.onReceive: Discovery started.")
					state = State.STARTED
					callback?.onDiscoveryStarted()
				}
			}
			BluetoothDevice.ACTION_FOUND -> {
				// Found devices are forwarded only after the started broadcast has been seen.
				if (state == State.STARTED) {
					val device =
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
							} else {
								intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
							}
					if (device != null) {
						Log.i("nwm", "${CTAG}.onReceive: Found device: ${device.address}")
						callback?.onDeviceFound(device)
					}
				}
			}

		}
	}

	/**
	 * start discovery.
	 */
	fun start(): Boolean {
		// The receiver is registered before startDiscovery so the started broadcast cannot be
		// missed.
		if (state == State.IDLE && bluetooth.isAvailable()) {
			bluetooth.registerBroadcastReceiver(this, IntentFilter().apply {
				addAction(BluetoothDevice.ACTION_FOUND)
				addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
				addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
			})
			Log.i("nwm", "${CTAG}.start: Starting discovery.")
			state = State.STARTING
			if (bluetooth.startDiscovery()) {
				return true
			} else {
				// Rolls back so a later start can try again.
				state = State.IDLE
				bluetooth.unregisterBroadcastReceiver(this)
			}
		}
		return false
	}

	/**
	 * cancel discovery.
	 */
	fun stop(): Boolean {
		// Returns false if called while still STARTING, before the started broadcast.
		if (state == State.STARTED && bluetooth.isAvailable()) {
			Log.i("nwm", "${CTAG}.stop: Canceling discovery.")
			state = State.FINISHING
			// On success the receiver stays registered until the finished broadcast arrives.
			if (bluetooth.cancelDiscovery()) {
				return true
			} else {
				state = State.STARTED
			}
		}
		return false
	}

	companion object {
		const val CTAG = "BTDiscovery"
	}

}
