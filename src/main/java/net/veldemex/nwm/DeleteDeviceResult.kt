/*
 * Callback that receives whether removing a device succeeded. On success, for either MBH001 type
 * it shows a confirmation toast and disconnects. It drops the last-connected record when the type
 * is known and the device id parses as a MAC address. It then clears the connected device and
 * saves the status. On failure it only logs and, for MBH001 types, shows a failure toast.
 */
package net.veldemex.nwm

import android.content.Context
import android.util.Log
import net.veldemex.nwm.data.DeviceInfoID
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.util.MacAddress

internal class DeleteDeviceResult(private val aTag: String, private val aDeviceInfoId: DeviceInfoID, private val aActivity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(aIsSuccess: Boolean)
    {
        if (aIsSuccess) {
            Log.i("nwm", "$aTag: Succeeded.")
            val deviceTypeId = aDeviceInfoId.deviceTypeId
            val strId = when (deviceTypeId) {
                DeviceTypeID.MBH001_BLACK.id,
                DeviceTypeID.MBH001_GRAY.id
                -> R.string.mbh001device_unregister_ok
                else -> null
            }
            strId?.let { aActivity.showToast(it) }
            if ((deviceTypeId == DeviceTypeID.MBH001_BLACK.id) || (deviceTypeId == DeviceTypeID.MBH001_GRAY.id)) {
                aActivity.disconnectMbh001()
            }
            // If the id does not parse as a MAC address, the result is null and the last-connected
            // record below is left as is.
            val macAddress = try { MacAddress.parse(aDeviceInfoId.deviceId) } catch (_: Exception) { null }
            val deviceType = DeviceTypeID.fromInt(aDeviceInfoId.deviceTypeId)
            if ((deviceType != DeviceTypeID.NONE) && (macAddress != null)) {
                aActivity.deleteLastConnectedDevice(deviceType, macAddress)
            }
            // The connected device is cleared before saving so that the stored preferences no
            // longer name it.
            aActivity.status.connectedDevice = null
            val preferences = aActivity.getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            aActivity.status.saveToPreferences(preferences)
        } else {
            Log.w("nwm", "$aTag: Failed.")
            val deviceTypeId = aDeviceInfoId.deviceTypeId
            val strId = when (deviceTypeId) {
                DeviceTypeID.MBH001_BLACK.id,
                DeviceTypeID.MBH001_GRAY.id -> R.string.mbh001device_unregister_ng
                else -> null
            }
            strId?.let { aActivity.showToast(it) }
        }
    }
}
