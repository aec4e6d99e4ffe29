/*
 * Holds the user-entered details for one device and converts them to and from three forms: JSON
 * objects, Bundle entries and SharedPreferences entries. Bundle and preference keys are built from
 * KEY_PREFIX, the id's string form and a field suffix, so all five values of one device share a
 * prefix. DeviceInfoID.extract reads that key layout back to find saved devices, so the key
 * constants must stay in step with it. On load, missing text fields become empty strings, while
 * dates go through nullable parsing and may stay null.
 */
package net.veldemex.nwm.data

import android.content.SharedPreferences
import android.os.Bundle
import java.time.LocalDate
import net.veldemex.nwm.util.dateToString
import net.veldemex.nwm.util.getOptionalDate
import net.veldemex.nwm.util.getOptionalString
import net.veldemex.nwm.util.getRequiredString
import net.veldemex.nwm.util.parseDateStringOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores user specified information for a device.
 */
data class DeviceInfo(
        val deviceInfoId: DeviceInfoID,
        val deviceNickname: String,
        val shop: String,
        val purchaseDate: LocalDate?,
        val pairingDate: LocalDate?,
        val warranty: String
) {
    /**
     * JSON field names shared by parse and toJSONObject; JSON_DEVICE_LIST is private because only
     * the list methods wrap entries under it.
     */
    companion object {
        private const val JSON_DEVICE_LIST = "device_list"
        const val JSON_DEVICE_TYPE_ID = "device_type_id"
        const val JSON_DEVICE_ID = "device_id"
        const val JSON_DEVICE_NICKNAME = "device_nickname"
        const val JSON_SHOP = "shop"
        const val JSON_PURCHASE_DATE = "purchase_date"
        const val JSON_PAIRING_DATE = "pairing_date"
        const val JSON_WARRANTY = "warranty"

        /**
         * A stored key is KEY_PREFIX + DeviceInfoID.toString() + suffix, e.g. type 21 and id "abc"
         * give "device_21_abc_device_nickname". DeviceInfoID.extract matches these suffixes with
         * endsWith, so renaming one changes which keys it recognizes.
         */
        const val KEY_PREFIX = "device_"
        const val KEY_DEVICE_NICKNAME = "_device_nickname"
        const val KEY_SHOP = "_shop"
        const val KEY_PURCHASE_DATE = "_purchase_date"
        const val KEY_PAIRING_DATE = "_pairing_date"
        const val KEY_WARRANTY = "_warranty"

        /**
         * getInt throws JSONException if the type id is missing or not a number, and the
         * DeviceInfoID constructor throws IllegalArgumentException for a type id below 1 or an
         * empty device id. Absent optional text fields default to "".
         */
        fun parse(jsonObject: JSONObject): DeviceInfo {
            val deviceTypeId: Int = jsonObject.getInt(JSON_DEVICE_TYPE_ID)
            val deviceID: String = getRequiredString(jsonObject, JSON_DEVICE_ID)
            val deviceNickname: String? = getOptionalString(jsonObject, JSON_DEVICE_NICKNAME)
            val shop: String? = getOptionalString(jsonObject, JSON_SHOP)
            val purchaseDate: LocalDate? = getOptionalDate(jsonObject, JSON_PURCHASE_DATE)
            val pairingDate: LocalDate? = getOptionalDate(jsonObject, JSON_PAIRING_DATE)
            val warranty: String? = getOptionalString(jsonObject, JSON_WARRANTY)
            return DeviceInfo(
                    DeviceInfoID(deviceTypeId, deviceID),
                    deviceNickname ?: "",
                    shop ?: "",
                    purchaseDate,
                    pairingDate,
                    warranty ?: "")
        }

        /**
         * Expects an object whose "device_list" key holds an array; getJSONArray throws if it is
         * missing. One malformed element makes the whole call throw, and element order is kept.
         */
        fun parseList(jsonObject: JSONObject): List<DeviceInfo> {
            val deviceInfoJsonArray: JSONArray = jsonObject.getJSONArray(JSON_DEVICE_LIST)
            val count = deviceInfoJsonArray.length()
            val result = ArrayList<DeviceInfo>()
            for (i in 0 until count) {
                val deviceInfoJsonObject: JSONObject = deviceInfoJsonArray.getJSONObject(i)
                result.add(parse(deviceInfoJsonObject))
            }
            return result
        }

        /**
         * Inverse of parseList; an empty list gives an object whose "device_list" is an empty
         * array.
         */
        fun toListJSONObject(deviceInfoList: List<DeviceInfo>): JSONObject {
            val result = JSONObject()
            val deviceInfoJsonArray = JSONArray()
            deviceInfoList.forEach { deviceInfo -> deviceInfoJsonArray.put(deviceInfo.toJSONObject()) }
            result.put(JSON_DEVICE_LIST, deviceInfoJsonArray)
            return result
        }

        /**
         * Reads the keys written by saveToBundle and does not check that any of them exist, so an
         * id with nothing saved still yields a DeviceInfo with empty text and null-able dates.
         */
        fun loadFromBundle(bundle: Bundle, deviceInfoId: DeviceInfoID): DeviceInfo {
            val prefix = KEY_PREFIX + deviceInfoId.toString()
            val deviceNickname: String = bundle.getString(prefix + KEY_DEVICE_NICKNAME) ?: ""
            val shop: String = bundle.getString(prefix + KEY_SHOP) ?: ""
            val purchaseDate: LocalDate? = parseDateStringOrNull(bundle.getString(prefix + KEY_PURCHASE_DATE))
            val pairingDate: LocalDate? = parseDateStringOrNull(bundle.getString(prefix + KEY_PAIRING_DATE))
            val warranty: String = bundle.getString(prefix + KEY_WARRANTY) ?: ""
            return DeviceInfo(deviceInfoId, deviceNickname, shop, purchaseDate, pairingDate, warranty)
        }

        /**
         * Removes only the five keys of this id; other devices' entries and unrelated keys stay.
         */
        fun removeFromBundle(bundle: Bundle, deviceInfoId: DeviceInfoID) {
            val prefix = KEY_PREFIX + deviceInfoId.toString()
            bundle.remove(prefix + KEY_DEVICE_NICKNAME)
            bundle.remove(prefix + KEY_SHOP)
            bundle.remove(prefix + KEY_PURCHASE_DATE)
            bundle.remove(prefix + KEY_PAIRING_DATE)
            bundle.remove(prefix + KEY_WARRANTY)
        }

        /**
         * Load the object from the preferences.
         */
        fun loadFromPreferences(prefs: SharedPreferences, deviceInfoId: DeviceInfoID): DeviceInfo {
            // Same key layout as the Bundle methods; the trailing ?: "" is needed because
            // getString's result is nullable in Kotlin even with a non-null default.
            val prefix = KEY_PREFIX + deviceInfoId.toString()
            val deviceNickname: String = prefs.getString(prefix + KEY_DEVICE_NICKNAME, "") ?: ""
            val shop: String = prefs.getString(prefix + KEY_SHOP, "") ?: ""
            val purchaseDate: LocalDate? = parseDateStringOrNull(prefs.getString(prefix + KEY_PURCHASE_DATE, null))
            val pairingDate: LocalDate? = parseDateStringOrNull(prefs.getString(prefix + KEY_PAIRING_DATE, null))
            val warranty: String = prefs.getString(prefix + KEY_WARRANTY, "") ?: ""
            return DeviceInfo(deviceInfoId, deviceNickname, shop, purchaseDate, pairingDate, warranty)
        }

        /**
         * All five removals go through one editor, and apply() writes them asynchronously.
         */
        fun removeFromPreferences(prefs: SharedPreferences, deviceInfoId: DeviceInfoID) {
            val prefix = KEY_PREFIX + deviceInfoId.toString()
            val editor = prefs.edit()
            editor.remove(prefix + KEY_DEVICE_NICKNAME)
            editor.remove(prefix + KEY_SHOP)
            editor.remove(prefix + KEY_PURCHASE_DATE)
            editor.remove(prefix + KEY_PAIRING_DATE)
            editor.remove(prefix + KEY_WARRANTY)
            editor.apply()
        }
    }

    /**
     * Dates are written as LocalDate.toString() (ISO form such as "2020-05-01") or
     * JSONObject.NULL, so the key stays present even when the date is absent.
     */
    fun toJSONObject(): JSONObject {
        val result = JSONObject()
        result.put(JSON_DEVICE_TYPE_ID, deviceInfoId.deviceTypeId)
        result.put(JSON_DEVICE_ID, deviceInfoId.deviceId)
        result.put(JSON_DEVICE_NICKNAME, deviceNickname)
        result.put(JSON_SHOP, shop)
        result.put(JSON_PURCHASE_DATE, purchaseDate?.toString() ?: JSONObject.NULL)
        result.put(JSON_PAIRING_DATE, pairingDate?.toString() ?: JSONObject.NULL)
        result.put(JSON_WARRANTY, warranty)
        return result
    }

    /**
     * Keys mirror loadFromBundle; dates are stored through dateToString.
     */
    fun saveToBundle(bundle: Bundle) {
        val prefix = KEY_PREFIX + deviceInfoId.toString()
        bundle.putString(prefix + KEY_DEVICE_NICKNAME, deviceNickname)
        bundle.putString(prefix + KEY_SHOP, shop)
        bundle.putString(prefix + KEY_PURCHASE_DATE, dateToString(purchaseDate))
        bundle.putString(prefix + KEY_PAIRING_DATE, dateToString(pairingDate))
        bundle.putString(prefix + KEY_WARRANTY, warranty)
    }

    /**
     * Save the object to the preferences.
     */
    fun saveToPreferences(prefs: SharedPreferences) {
        // One editor collects all five values and apply() writes them asynchronously.
        val prefix = KEY_PREFIX + deviceInfoId.toString()
        val editor = prefs.edit()
        editor.putString(prefix + KEY_DEVICE_NICKNAME, deviceNickname)
        editor.putString(prefix + KEY_SHOP, shop)
        editor.putString(prefix + KEY_PURCHASE_DATE, dateToString(purchaseDate))
        editor.putString(prefix + KEY_PAIRING_DATE, dateToString(pairingDate))
        editor.putString(prefix + KEY_WARRANTY, warranty)
        editor.apply()
    }
}
