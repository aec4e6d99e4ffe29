/*
 * Groups seven device identity and version strings; each has a default, so callers may pass only
 * some.
 */
package net.veldemex.nwm.mbh001

data class Mbh001DeviceInfo(
    val vendorId: String = "",
    val productId: String = "",
    val modelId: String = "",
    val deviceUid: String = "",
    val macAddress: String = "",
    val deviceName: String = "",
    val firmwareVersion: String = ""
)
