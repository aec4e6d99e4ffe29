/*
 * Converts a MAC address to its bundle text by calling toString.
 */
package net.veldemex.nwm

import net.veldemex.nwm.util.MacAddress

internal object SaveToBundleMacAddressName: (MacAddress) -> CharSequence {
    override fun invoke(aMacAddress: MacAddress): CharSequence = aMacAddress.toString()
}
