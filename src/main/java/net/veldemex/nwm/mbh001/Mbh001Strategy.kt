package net.veldemex.nwm.mbh001

import com.lorvevel.sdk.api.device.ApiStrategy

/**
 * Connection policy passed to the SDK. It tries one quick connect to a known device and does not
 * scan or retry.
 */
class Mbh001Strategy : ApiStrategy() {
    init {
        super.setNextScanWindow(0)                      // Time window for scanning after the pre‐scan procedure.
        super.setNextScanInterval(0)                    // Time interval for scanning after the pre‐scan procedure.
        // The value is in milliseconds, so a known device must connect within one second or the
        // attempt fails.
        super.setConnectTimeout(1000)                   // Time limit for known device connection. 1sec.
        // A value of 0 turns retries off, so a single failed connect attempt is final.
        super.setMaxRetryOnFail(0)                      // Maximum count for retry that was connection failed.
        super.setOfflineTimeout(0)                      // Intervening time delay from unplug to offline.
    }
}
