/*
 * Converts a MAC address to its preferences text by calling toString.
 */
package net.veldemex.nwm

import net.veldemex.nwm.util.MacAddress

internal object SaveToPreferencesMacAddressName: (MacAddress) -> CharSequence {
    override fun invoke(aMacAddress: MacAddress): CharSequence = aMacAddress.toString()
}
