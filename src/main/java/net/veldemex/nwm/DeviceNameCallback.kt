/*
 * Completion callback for an operation on one named device: logs success or failure with the tag
 * and device name, asks activity.launchMain to refresh the drawer view, then passes the same
 * result to the completed callback.
 */
package net.veldemex.nwm

import android.util.Log

class DeviceNameCallback(private val tag: String,
                         private val deviceName: String,
                         private val activity: MainActivity,
                         private val completed: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            Log.i("nwm", "$tag: Succeeded: $deviceName")
        } else {
            Log.w("nwm", "$tag: Failed: $deviceName")
        }

        activity.launchMain {
            activity.drawerView.updateView()
        }

        completed(success)
    }
}
