/*
 * Converts a device type to its bundle text by calling toString.
 */
package net.veldemex.nwm

import net.veldemex.nwm.data.DeviceTypeID

internal object SaveToBundleDeviceTypeName: (DeviceTypeID) -> CharSequence {
    override fun invoke(aDeviceTypeID: DeviceTypeID): CharSequence = aDeviceTypeID.toString()
}
