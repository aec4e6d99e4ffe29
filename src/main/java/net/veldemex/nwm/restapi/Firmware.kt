/*
 * Firmware holds one firmware release as returned by the server. `parse` builds it from a JSON
 * object, with version and download URL required and the two minimum-app versions and EULA text
 * optional. `toJSONObject` writes the same snake_case keys back.
 */
package net.veldemex.nwm.restapi

import net.veldemex.nwm.util.getOptionalString
import net.veldemex.nwm.util.getRequiredString

import org.json.JSONObject

data class Firmware(
    val version: String,
    val downloadUrl: String,
    val iMinAppVersion: String?,
    val aMinAppVersion: String?,
    val eulaText: String?,
) {
    companion object Parser {
        fun parse(jsonObject: JSONObject): Firmware {
            return Firmware(
                version = getRequiredString(jsonObject, "version"),
                downloadUrl = getRequiredString(jsonObject, "download_url"),
                iMinAppVersion = getOptionalString(jsonObject, "i_min_app_version"),
                aMinAppVersion = getOptionalString(jsonObject, "a_min_app_version"),
                eulaText = getOptionalString(jsonObject, "eula_text"),
            )
        }
    }
    fun toJSONObject(): JSONObject {
        return JSONObject().also {
            it.put("version", version)
            it.put("download_url", downloadUrl)
            // Absent optional values are written as `JSONObject.NULL`, so all five keys are always
            // present in the output object.
            it.put("i_min_app_version", iMinAppVersion ?: JSONObject.NULL)
            it.put("a_min_app_version", aMinAppVersion ?: JSONObject.NULL)
            it.put("eula_text", eulaText ?: JSONObject.NULL)
        }
    }
}
