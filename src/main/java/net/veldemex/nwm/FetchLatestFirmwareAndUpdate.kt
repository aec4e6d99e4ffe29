/*
 * Fetches the latest firmware on the calling thread and stores its parsed version in status. It
 * then queues a drawer refresh on the main thread.
 */
package net.veldemex.nwm

import android.util.Log
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.restapi.Firmware
import net.veldemex.nwm.restapi.getLatestFirmware
import net.veldemex.nwm.util.parseVersion

internal fun MainActivity.fetchLatestFirmwareAndUpdate(aDeviceTypeID: DeviceTypeID, aTag: String, aCompleted: (Firmware?) -> Unit)
{
    val firmware = getLatestFirmware(aDeviceTypeID.id)
    if (firmware == null) {
        Log.w("nwm", "$aTag: Failed to get the latest firmware version for $aDeviceTypeID.")
    } else {
        val version = firmware.version
        val minAppVersion = firmware.aMinAppVersion
        Log.i("nwm", "$aTag: Latest firmware version for $aDeviceTypeID: $version (min app version=$minAppVersion)")
        // If parsing throws, the status and drawer are left unchanged and no error is raised.
        try {
            status.latestFirmwareVersion = parseVersion(firmware.version)
            launchMain {
                drawerView.updateView()
            }
        } catch (_: Exception) {}
    }
    // Called in every case, with null when the fetch failed.
    aCompleted(firmware)
}
