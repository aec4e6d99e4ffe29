/*
 * Fetch the current EULA and privacy policy versions as integers. Any exception, whether from
 * fetching or parsing, returns null.
 */
package net.veldemex.nwm

import net.veldemex.nwm.restapi.InfoType
import net.veldemex.nwm.restapi.getInfoVersion
import net.veldemex.nwm.util.parseVersion

internal fun getCurrentEulaVersion(): Int? {
    return try {
        val version = getInfoVersion(InfoType.EULA)
        parseVersion(version)
    } catch (_: Exception) {
        null
    }
}

internal fun getCurrentPolicyVersion(): Int? {
    return try {
        val version = getInfoVersion(InfoType.PRIVACY_POLICY)
        parseVersion(version)
    } catch (_: Exception) {
        null
    }
}
