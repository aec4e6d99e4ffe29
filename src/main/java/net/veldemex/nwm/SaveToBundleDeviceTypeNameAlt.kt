package net.veldemex.nwm

import net.veldemex.nwm.data.DeviceTypeID

/**
 * Same mapping as the bundle device-type name: the text is the value's toString.
 */
internal object SaveToBundleDeviceTypeNameAlt: (DeviceTypeID) -> CharSequence {
    override fun invoke(aDeviceTypeID: DeviceTypeID): CharSequence = aDeviceTypeID.toString()
}
