package net.veldemex.nwm

import net.veldemex.nwm.data.DeviceTypeID

/**
 * Maps a finder device type to the text used in its bundle value, via its toString.
 */
internal object SaveToBundleFinderDeviceTypeName: (DeviceTypeID) -> CharSequence {
    /**
     * The text follows DeviceTypeID.toString, so changing toString changes the bundle values
     * written.
     */
    override fun invoke(aDeviceTypeID: DeviceTypeID): CharSequence = aDeviceTypeID.toString()
}
