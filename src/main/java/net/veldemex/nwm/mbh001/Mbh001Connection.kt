/*
 * Drives Mbh001Service from the client side. bind starts the service with the device's MAC address
 * and binds to it, and onServiceConnected later stores the returned Mbh001Binder and reports the
 * connection. Callers must set deviceTypeId and macAddress before calling bind. The lock-guarded
 * bound flag turns true as soon as bindService succeeds, but binder stays null until the
 * connection arrives, so request, event and firmware calls fail with a log entry in that gap.
 * unbind and stop clear both, and stop also stops the service.
 */
package net.veldemex.nwm.mbh001

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.util.MacAddress

/**********************************************************************************************************************
 * Mbh001Connection
*/
class Mbh001Connection(
    private val context: Context,
    private val connectCallback: (deviceTypeId: DeviceTypeID, macAddress: MacAddress) -> Unit,
    private val disconnectCallback: (deviceTypeId: DeviceTypeID, macAddress: MacAddress) -> Unit,
) : ServiceConnection {

    companion object {
        const val CTAG = "Mbh001Connection" // Constant TAG for use in Companion object.
    }

    /**
     * Reads bound under the lock so that callers on other threads see the value that bind, unbind
     * and stop last wrote.
     */
    val isBound: Boolean get() {
        lock.withLock {
            return bound
        }
    }

    private var mbh001Intent: Intent? = null
    private var binder: Mbh001Binder? = null
    private var bound = false
    /**
     * Both must be set before bind, and the connection callbacks dereference them with !!.
     */
    var macAddress: MacAddress? = null
    var deviceTypeId: DeviceTypeID? = null
    private val lock = ReentrantLock()

    //------------------------------------------------------------------------------------------------------------------
    // Binding and service control.
    //------------------------------------------------------------------------------------------------------------------
    fun bind(): Boolean {
        ensureIntent()
        lock.withLock {
            if (!bound) {
                // The local copy lets the compiler smart-cast the mutable property after the null
                // check.
                val deviceTypeId = deviceTypeId
                if (deviceTypeId == null) {
                    Log.w("nwm", "$CTAG.bind: Device type ID is not set.")
                    return false
                }
                if (!deviceTypeId.isMbh001) {
                    Log.w("nwm", "$CTAG.bind: Device type is not MBH001.")
                    return false
                }
                if (macAddress == null) {
                    Log.w("nwm", "$CTAG.bind: MAC address is not set.")
                    return false
                }
                // The extra stays on the one reused Intent, so each later bind overwrites it with
                // the current address.
                ensureIntent().putExtra("MBH001.MacAddress", macAddress.toString())
                val serviceComp = context.startService(mbh001Intent)
                if (serviceComp == null) {
                    Log.w("nwm", "$CTAG.bind: Failed to start Mbh001Service.")
                    return false
                }
                // The flags are 0, without BIND_AUTO_CREATE, so the binding relies on the service
                // already started by startService above; on failure the service is unbound and
                // stopped again.
                val bindResult = context.bindService(ensureIntent(), this, 0)
                if (!bindResult) {
                    Log.w("nwm", "$CTAG.bind: Failed to bind Mbh001Service.")
                    context.unbindService(this)
                    context.stopService(mbh001Intent)
                    return false
                }
                Log.i("nwm", "$CTAG.bind: Mbh001Service is bound successfully.")
                // Set before onServiceConnected runs, which accepts a binder only while this is
                // true.
                bound = true
            } else {
                Log.w("nwm", "$CTAG.bind: Mbh001Service is already bound.")
            }
        }
        // Also returns true when already bound, so a repeated call counts as success.
        return true
    }

    fun unbind() {
        lock.withLock {
            if (bound) {
                context.unbindService(this)
                bound = false
                binder = null
                Log.i("nwm", "$CTAG.unbind: Mbh001Service is unbound successfully.")
            } else {
                Log.w("nwm", "$CTAG.unbind: Mbh001Service is not bound yet.")
            }
        }
    }

    fun stop() {
        lock.withLock {
            if (bound) {
                context.unbindService(this)
                bound = false
                binder = null
                Log.i("nwm", "$CTAG.stop: Mbh001Service is unbound successfully.")
            }
            // Runs even when not bound, because the service was started with startService and
            // keeps running after an unbind until it is stopped.
            if (context.stopService(ensureIntent())) {
                Log.i("nwm", "$CTAG.stop: Mbh001Service is stopped successfully.")
            }
        }
    }

    fun reset() {
        // Takes the lock twice, once in stop and once in bind, so another thread may act between
        // the two steps; bind reuses the stored deviceTypeId and macAddress.
        stop()
        bind()
    }

    fun disconnect(forced: Boolean = false): Boolean {
        // Returns the service's result when a binder is present; otherwise returns false, logged
        // either as not bound or as binding still in progress.
        if (isBound) {
            binder?.let {
                val result = it.service.disconnect(forced)
                if (!result) {
                    Log.w("nwm", "$CTAG.disconnect: Mbh001Service.disconnect failed.")
                }
                return result
            } ?: run {
                Log.w("nwm", "$CTAG.disconnect: Binding Mbh001Service is in progress.")
            }
        } else {
            Log.w("nwm", "$CTAG.disconnect: Mbh001Service is not bound yet.")
        }
        return false
    }

    /**
     * True only means the request was handed to addRequest on the service; nothing here waits for
     * it to be processed.
     */
    fun sendRequest(request: Mbh001Request): Boolean {
        if (isBound) {
            binder?.let {
                it.service.addRequest(request)
            } ?: run {
                Log.w("nwm", "$CTAG.sendRequest: Binding Mbh001Service is in progress.")
                return false
            }
        } else {
            Log.w("nwm", "$CTAG.sendRequest: Mbh001Service is not bound yet.")
            return false
        }
        return true
    }

    /**
     * Returns null without logging when unbound or while the binder is still pending; otherwise
     * the service is given timeoutMs and decides how long to wait.
     */
    fun getEvent(timeoutMs: Long): Mbh001Event? {
        if (isBound) {
            binder?.let {
                return it.service.getEvent(timeoutMs)
            } ?: run {
                return null
            }
        }
        return null
    }

    fun startFirmwareUpdate(imageFile: String): Boolean {
        if (isBound) {
            binder?.let {
                val result = it.service.startFirmwareUpdate(imageFile)
                if (!result) {
                    Log.w("nwm", "$CTAG.startFirmwareUpdate: Mbh001Service.startFirmwareUpdate failed.")
                }
                return result
            } ?: run {
                Log.w("nwm", "$CTAG.startFirmwareUpdate: Binding Mbh001Service is in progress.")
            }
        } else {
            Log.w("nwm", "$CTAG.startFirmwareUpdate: Mbh001Service is not bound yet.")
        }
        return false
    }

    fun abortFirmwareUpdate(): Boolean {
        if (bound) {
            binder?.let {
                val result = it.service.abortFirmwareUpdate()
                if (!result) {
                    Log.w("nwm", "$CTAG.abortFirmwareUpdate: Mbh001Service.abortFirmwareUpdate failed.")
                }
                return result
            } ?: run {
                Log.w("nwm", "$CTAG.abortFirmwareUpdate: Binding Mbh001Service is in progress.")
            }
        } else {
            Log.w("nwm", "$CTAG.abortFirmwareUpdate: Mbh001Service is not bound yet.")
        }
        return false
    }

    //------------------------------------------------------------------------------------------------------------------
    // Implementation of ServiceConnection
    //------------------------------------------------------------------------------------------------------------------
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        (service as? Mbh001Binder)?.let {
            // A connection that arrives after unbind or stop is ignored, leaving binder null.
            if (isBound) {
                Log.i("nwm", "$CTAG.onServiceConnected: Mbh001Service is connected successfully.")
                binder = it
                // Throws NullPointerException if deviceTypeId or macAddress was cleared after
                // bind.
                connectCallback(deviceTypeId!!, macAddress!!)
            } else {
                Log.w("nwm", "$CTAG.onServiceConnected: Mbh001Service is already unbound.")
            }
        } ?: run {
            Log.w("nwm", "$CTAG.onServiceConnected: Invalid binder object.")
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.i("nwm", "$CTAG.onServiceDisconnected: Mbh001Service is disconnected successfully.")
        // bound stays true here, so later calls report binding in progress until unbind, stop or
        // another onServiceConnected.
        binder = null
        disconnectCallback(deviceTypeId!!, macAddress!!)
    }

    private fun ensureIntent(): Intent {
        // Creates the Intent once and reuses it, so startService, bindService and stopService
        // target the same component and the extras set by bind persist.
        return mbh001Intent ?: run {
            val newIntent = Intent(context, Mbh001Service::class.java)
            mbh001Intent = newIntent
            newIntent
        }
    }
}
