/*
 * Starts, binds, unbinds and stops FinderService from a caller's Context, and reads the service's
 * found devices and last error through the FinderBinder it receives. bind passes the target device
 * type IDs to the service, but the binder only becomes usable once onServiceConnected stores it.
 * Until then, getList returns an empty list and getError returns NO_FINDER_SERVICE. The bound flag
 * and the binder are shared by every method: unbind and stop clear both, and onServiceConnected
 * ignores a binder that arrives after that.
 */
package net.veldemex.nwm.finder

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import net.veldemex.nwm.data.DeviceTypeID

/**
 * Service interface.
 */
class FinderConnection(private val context: Context) : ServiceConnection {
    companion object {
        const val CTAG = "FinderConnection"
    }

    // Service object
    private var finderIntent: Intent? = null

    // Binder object
    private var binder: FinderBinder? = null

    // Is binding successful
    private var bound = false

    /**
     * Starts FinderService and binds it.
     * @param targetDeviceTypeIdList Target device list.
     */
    fun bind(targetDeviceTypeIdList: List<DeviceTypeID>): Boolean {
        // The intent is created once and reused, so stop and later binds target the same service
        // component.
        if (finderIntent == null)
            finderIntent = Intent(context, FinderService::class.java)

        var ret = true
        if (!bound) {
            // Device type IDs are passed to FinderService as an int array.
            val idIntArray = targetDeviceTypeIdList.map { it.id }.toIntArray()
            finderIntent!!.putExtra(FinderService.ARG_TARGET_DEVICETYPEID_LIST, idIntArray)
            // startService returns null when the service component cannot be found, and bind then
            // returns false without trying to bind.
            if (context.startService(finderIntent) == null) {
                val msg = "$CTAG.bind: Failed to start FinderService."
                Log.w(TAG, msg)
                ret = false
            } else {
                // Flags are 0, without BIND_AUTO_CREATE, so the binding relies on the service
                // already started by the startService call above.
                if (context.bindService(finderIntent!!, this, 0)) {
                    val msg = "$CTAG.bind: FinderService is bound successfully."
                    Log.i(TAG, msg)
                    bound = true
                } else {
                    val msg = "$CTAG.bind: Failed to bind FinderService."
                    Log.w(TAG, msg)
                    // Undoes the start as well, so a failed bind does not leave the service
                    // running.
                    context.unbindService(this)
                    context.stopService(finderIntent)
                    ret = false
                }
            }
        } else {
            // A repeated bind does not resend the target list and still returns true.
            val msg = "$CTAG.bind: FinderService is already bound."
            Log.w(TAG, msg)
        }

        return ret
    }

    /**
     * Unbinds FinderService.
     */
    fun unbind() {
        // The service was also started with startService, so unbinding alone leaves it running;
        // stop ends it.
        if (bound) {
            context.unbindService(this)
            bound = false
            binder = null
            val msg = "$CTAG.unbind: FinderService is unbound successfully."
            Log.i(TAG, msg)
        } else {
            val msg = "$CTAG.unbind: FinderService is not bound yet."
            Log.w(TAG, msg)
        }
    }

    /**
     * Unbinds and stops FinderService.
     */
    fun stop() {
        var msg: String

        if (bound) {
            context.unbindService(this)
            bound = false
            binder = null

            msg = "$CTAG.stop: FinderService is unbound successfully."
            Log.i(TAG, msg)
        }

        // stop also works when bind was never called, because it builds the intent here;
        // stopService returns true only if the service was running.
        if (finderIntent == null)
            finderIntent = Intent(context, FinderService::class.java)
        if (context.stopService(finderIntent)) {
            msg = "$CTAG.stop: FinderService is stopped successfully."
            Log.i(TAG, msg)
        }
    }

    /**
     * Called when FinderService is connected.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val finderBinder = service as? FinderBinder
        if (finderBinder == null) {
            val msg = "$CTAG.onServiceConnected: Invalid binder object."
            Log.w(TAG, msg)
            return
        }

        // The connection can arrive after unbind or stop has already cleared bound, so a late
        // binder is dropped rather than stored.
        if (!bound) {
            val msg = "$CTAG.onServiceConnected: FinderService is already unbound."
            Log.w(TAG, msg)
            return
        }

        val msg = "$CTAG.onServiceConnected: FinderService is connected successfully."
        Log.i(TAG, msg)
        binder = finderBinder
    }

    /**
     * Called when FinderService is disconnected.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        // bound stays true here, so getList and getError fall back to their empty results until
        // the service connects again.
        val msg = "$CTAG.onServiceDisconnected: FinderService is disconnected successfully."
        Log.i(TAG, msg)
        binder = null
    }

    /**
     * Gets found device list.
     */
    fun getList(): List<Pair<DeviceTypeID, BluetoothDevice>> {
        // Both checks are needed because bound is true while the connection is still pending.
        if (bound && binder != null)
            return binder!!.service.getDeviceList()
        return emptyList()
    }

    /**
     * Gets the last error.
     */
    fun getError(): FinderError {
        if (bound && binder != null)
            return binder!!.service.getError()
        return FinderError.NO_FINDER_SERVICE
    }
}
