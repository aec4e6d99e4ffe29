package net.veldemex.nwm.data

import android.os.Bundle
import android.content.SharedPreferences

data class DeviceInfoID(
        val deviceTypeId: Int,
        val deviceId: String
) {
    /**
     * toString and parse use '_' as separator; type IDs must be at least 1 and the device ID
     * non-empty.
     */
    init {
        if (deviceTypeId < 1) throw IllegalArgumentException(
                "Device type ID is out of range.")
        if (deviceId.isEmpty()) throw IllegalArgumentException(
                "Device ID is empty.")
    }

    companion object {
        fun parse(string: String): DeviceInfoID {
            // Splits at the first underscore, so the device ID may itself contain underscores:
            // "21_ab_c" gives type 21, id "ab_c".
            val underscoreIndex = string.indexOf('_')
            if (underscoreIndex < 0) throw IllegalArgumentException(
                    "No underscore is found in the DeviceInfoID string.")
            if (underscoreIndex < 1) throw IllegalArgumentException(
                    "No device type ID in the DeviceInfoID string.")
            return DeviceInfoID(
                    string.substring(0, underscoreIndex).toInt(),
                    string.substring(underscoreIndex + 1))
        }

        /**
         * Extract the DeviceInfoID instance from the key string.
         * @param key the key string from the bundle or the preferences
         * @return DeviceInfoID giving the device info of a previously saved DeviceInfo instance, null
         * if the key does not represent a DeviceInfoID.
         */
        fun extract(key: String): DeviceInfoID? {
            // Returns null for any key not matching "device_<type>_<id><suffix>"; parse failures
            // are swallowed below.
            var result: DeviceInfoID? = null
            if (key.startsWith(DeviceInfo.KEY_PREFIX)) {
                var suffixLength = 0
                if (key.endsWith(DeviceInfo.KEY_DEVICE_NICKNAME)) {
                    suffixLength = DeviceInfo.KEY_DEVICE_NICKNAME.length
                } else if (key.endsWith(DeviceInfo.KEY_SHOP)) {
                    suffixLength = DeviceInfo.KEY_SHOP.length
                } else if (key.endsWith(DeviceInfo.KEY_PURCHASE_DATE)) {
                    suffixLength = DeviceInfo.KEY_PURCHASE_DATE.length
                } else if (key.endsWith(DeviceInfo.KEY_PAIRING_DATE)) {
                    suffixLength = DeviceInfo.KEY_PAIRING_DATE.length
                } else if (key.endsWith(DeviceInfo.KEY_WARRANTY)) {
                    suffixLength = DeviceInfo.KEY_WARRANTY.length
                }
                // suffixLength stays 0 when no known suffix matches, so unrelated keys with the
                // prefix are ignored.
                if (suffixLength > 0) {
                    try {
                        val prefixLength = DeviceInfo.KEY_PREFIX.length
                        // Strips prefix and suffix: "device_21_abc_shop" gives "21_abc".
                        result = parse(key.substring(prefixLength, key.length - suffixLength))
                    } catch (e: Exception) {
                        // The key does not represent a device ID, just ignore.
                    }
                }
            }
            return result
        }

        /**
         * Get the set of all DeviceInfoID instances from the given bundle, which represent DeviceInfo
         * instances saved to the bundle.
         * @param bundle the bundle
         * @return the set of DeviceInfoID instances
         */
        fun extractSetFromBundle(bundle: Bundle): Set<DeviceInfoID> {
            // Each device has five keys, so the set collapses them to one ID per device, keeping
            // first-seen order.
            val result = LinkedHashSet<DeviceInfoID>()
            for (key in bundle.keySet()) {
                val deviceInfoID = extract(key)
                if (deviceInfoID != null) {
                    result.add(deviceInfoID)
                }
            }
            return result
        }

        /**
         * Get the set of all DeviceInfoID instances from the shared preferences, which represent DeviceInfo
         * instances saved to the shared preferences.
         * @param prefs the shared preferences
         * @return the set of DeviceInfoID instances
         */
        fun extractSetFromPreferences(prefs: SharedPreferences): Set<DeviceInfoID> {
            val result = LinkedHashSet<DeviceInfoID>()
            for (key in prefs.all.keys) {
                val deviceInfoID = extract(key)
                if (deviceInfoID != null) {
                    result.add(deviceInfoID)
                }
            }
            return result
        }
    }

    /**
     * Inverse of parse: "21_abc" for type 21, id "abc".
     */
    override fun toString(): String = "${deviceTypeId}_$deviceId"
}
