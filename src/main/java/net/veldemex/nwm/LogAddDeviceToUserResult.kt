/*
 * Logs whether adding a device to the user succeeded or failed.
 */
package net.veldemex.nwm

import android.util.Log

internal fun logAddDeviceToUserResult(aIsSuccess: Boolean, aTag: String)
{
    if (aIsSuccess) {
        Log.i("nwm", "$aTag: Succeeded.")
    } else {
        Log.w("nwm", "$aTag: Failed.")
    }
}
