package net.veldemex.nwm

import kotlin.jvm.internal.Ref
import net.veldemex.nwm.restapi.InfoType
import net.veldemex.nwm.restapi.getInfoVersion
import net.veldemex.nwm.util.parseVersion

/**
 * Each version is read on its own; a failed fetch or parse leaves only that one null.
 */
private fun readEulaAndPolicyVersions(aEulaVersion: Ref.ObjectRef<Int?>, aPolicyVersion: Ref.ObjectRef<Int?>)
{
    aEulaVersion.element = try {
        val version = getInfoVersion(InfoType.EULA)
        parseVersion(version)
    } catch (_: Exception) {
        null
    }
    aPolicyVersion.element = try {
        val version = getInfoVersion(InfoType.PRIVACY_POLICY)
        parseVersion(version)
    } catch (_: Exception) {
        null
    }
}
