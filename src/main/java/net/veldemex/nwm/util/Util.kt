/*
 * Packs dotted version strings into one Int, with one byte per part, and unpacks them again. Also
 * quotes and unquotes strings with backslash escapes, parses comma-separated lists of quoted
 * strings, and converts dates to and from eight-digit YYYYMMDD text. Reads JSON fields, parses
 * comma-separated DeviceTypeID and MacAddress lists (bad input gives an empty list), converts
 * between bytes and hex text, picks cache files and collapses views. The functions share no state;
 * the paired ones share a format, so parseVersion/versionToString, quoteString/unquoteString,
 * dateToString/parseDateString and getCacheOutputFile/getCacheInputFile round-trip with each
 * other.
 */
package net.veldemex.nwm.util

import android.content.Context
import android.os.storage.StorageManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import net.veldemex.nwm.data.DeviceTypeID
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.time.DateTimeException
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

/**
 * A regex to validate a version string.
 */
val VERSION_REGEX = """^\s*\d{1,3}(\.\d{1,3}(\.\d{1,3}(\.\d{1,3})?)?)?\s*$""".toRegex()

/**
 * Parse a version string and return it as an integer.
 *
 * @param [versionString] A version string to be parsed. eg. "3.10.21"
 * @return A parsed version data as an integer.
 * @throws [IllegalArgumentException] Throws an exception when the arguments are illegal.
 */
@Throws(IllegalArgumentException::class)
fun parseVersion(versionString: String?): Int {
    if (versionString == null) {
        throw IllegalArgumentException("parseVersion: versionString is null.")
    }
    // The regex accepts one to four dot-separated groups of one to three digits, with optional
    // surrounding whitespace, so "3.10.21" passes and "3..1" or "1.2.3.4.5" fail.
    if (!VERSION_REGEX.matches(versionString)) {
        throw IllegalArgumentException("parseVersion: Invalid version string: " + versionString)
    }

    // The trim is needed because the regex allows outer whitespace, which would make toIntOrNull
    // fail on " 3". Each part must fit one byte, so "999" passes the regex but is rejected here.
    val versionData = versionString.trim().split(".").map { str ->
        val num = str.toIntOrNull()
        if (num == null || num < 0 || num > 255) {
            throw IllegalArgumentException("parseVersion: Invalid number: " + str)
        }
        num
    }.toIntArray()

    // The first part lands in the top byte, and capping it at 127 keeps the sign bit clear, so the
    // result is never negative, as versionToString requires.
    if (versionData[0] > 127) {
        throw IllegalArgumentException("parseVersion: Invalid first number: " + versionData[0])
    }

    var version = 0
    for (i in 0..3) {
        version = version shl 8
        if (i < versionData.size) {
            version += versionData[i]
        }
    }

    return version
}

/**
 * Convert a version data into a version string.
 * @param [numOfDigits] Number of digits to be returned.
 */
@Throws(IllegalArgumentException::class)
fun versionToString(version: Int, numOfDigits: Int = 4): String {
    if (version < 0) {
        throw IllegalArgumentException("versionToString: version should be 0 or greater: " + version)
    }
    // numOfDigits must be 1 to 4, the number of parts taken from the front.
    if (1 > numOfDigits || numOfDigits >= 5) {
        throw IllegalArgumentException("versionToString: numOfDigits is out of range: " + numOfDigits)
    }
    val intArray = intArrayOf(
        (version shr 24),
        (version shr 16) and 0xFF,
        (version shr 8) and 0xFF,
        version and 0xFF
    )
    return intArray.sliceArray(0..<numOfDigits).joinToString(".") { i -> i.toString() }
}

/**
 * Return a color value from the current theme.
 *
 * @param context A context for accessing the theme.
 * @param id The resource ID of the color, eg. android.R.attr.itemBackground.
 * @return A color value. Return null when the resource can't be found.
 */
fun getThemeColor(context: Context, id: Int): Int? {
    val typedValue = TypedValue()
    // With resolveRefs true, references are followed before data is read. The type is not checked,
    // so for a non-color attribute the returned Int is whatever raw data the attribute holds.
    val resolved = context.theme.resolveAttribute(id, typedValue, true)
    return if (resolved) {
        typedValue.data
    } else {
        null
    }
}

/**
 * Return a quoted string.
 */
fun quoteString(source: String): String {
    // Backslashes are escaped before quotes; the other order would double the backslashes just
    // added for quotes. For example, a"b\ becomes "a\"b\\".
    return "\"" + source.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

/**
 * Unquote the string.
 */
fun unquoteString(source: String): String {
    // States: 1 expects the opening quote, 2 is inside the string, 3 follows a backslash, and 4
    // follows the closing quote.
    var state = 1
    val sb = StringBuilder(source.length)
    for (i in source.indices) {
        when (state) {
            1 -> {
                if (source[i] != '"') {
                    throw IllegalArgumentException("The string doesn't start with '\"'.")
                }
                state = 2
            }

            2 -> {
                if (source[i] == '\\') {
                    state = 3
                } else if (source[i] == '"') {
                    state = 4
                } else {
                    sb.append(source[i])
                }
            }

            3 -> {
                // Any character after a backslash is kept literally, so \n yields n rather than a
                // newline; this exactly undoes quoteString.
                sb.append(source[i])
                state = 2
            }

            4 -> {
                // Any character after the closing quote is rejected, so "a"b fails rather than
                // being truncated.
                throw IllegalArgumentException("The string contains '\"'.")
            }

            else -> {
                throw IllegalArgumentException("Illegal state in unquoteString.")
            }
        }
    }
    // Empty input stays in state 1 and is rejected. An unterminated string or a trailing backslash
    // ends in state 2 or 3 and is also rejected.
    if (state != 4) {
        throw IllegalArgumentException("The string doesn't end with '\"'.")
    }
    return sb.toString()
}

/**
 * Parse a list of strings. The strings must start with '\"'.
 * @param source A string to be parsed.
 * @return Returns a list of the strings.
 */
fun parseStringList(source: String): List<String> {
    // The states match unquoteString, plus state 5 for after a comma. No whitespace is allowed
    // between items, so "a", "b" fails at the space.
    var state = 1
    val sb = StringBuilder(source.length)
    val strList = mutableListOf<String>()

    for (i in source.indices) {
        when (state) {
            1 -> {
                if (source[i] != '"') {
                    throw IllegalArgumentException("The string doesn't start with '\"'.")
                }
                state = 2
            }

            2 -> {
                if (source[i] == '\\') {
                    state = 3
                } else if (source[i] == '"') {
                    // An item is added when its closing quote is read, so "" contributes an empty
                    // string to the list.
                    strList.add(sb.toString())
                    sb.clear()
                    state = 4
                } else {
                    sb.append(source[i])
                }
            }

            3 -> {
                sb.append(source[i])
                state = 2
            }

            4 -> {
                if (source[i] == ',') {
                    state = 5
                } else {
                    throw IllegalArgumentException("No comma between strings.")
                }
            }

            5 -> {
                // The opening quote is consumed here, so the next character goes straight to state
                // 2.
                if (source[i] == '"') {
                    state = 2
                } else {
                    throw IllegalArgumentException("The string doesn't start with '\"'.")
                }
            }

            else -> {
                throw IllegalArgumentException("Illegal state in parseStringList.")
            }
        }
    }

    // An empty source stays in state 1 and returns an empty list. A trailing comma ends in state 5
    // and throws. For example, "a","b" (each item quoted) gives [a, b].
    if (state != 1 && state != 4) {
        throw IllegalArgumentException("The string list doesn't end with '\"'.")
    }

    return strList.toList()
}

/**
 * Convert a date into a string of YYYYMMDD format.
 */
fun dateToString(date: LocalDate?): String? {
    if (date == null) return null

    // Limiting the year to 1–9999 keeps it at four digits, which is the width parseDateString
    // demands.
    if (date.year in 1..<10000) {
        // Locale.ROOT keeps the digits ASCII whatever the device's locale, as parseDateString needs.
        return String.format(
            Locale.ROOT,
            "%04d%02d%02d",
            date.year,
            date.monthValue,
            date.dayOfMonth
        )
    } else {
        throw DateTimeException("The year (" + date.year + ") is out of range.")
    }
}

/**
 * Parse a date of YYYYMMDD format.
 * @param source A YYYYMMDD format string.
 * @return Date.
 */
fun parseDateString(source: String): LocalDate {
    // The input must be exactly eight ASCII digits, with no sign, separators or whitespace.
    if (!"^\\d{8}$".toRegex().matches(source)) {
        throw DateTimeException("The date string format is not YYYYMMDD.")
    }
    val year = source.substring(0, 4).toInt()
    val month = source.substring(4, 6).toInt()
    val day = source.substring(6, 8).toInt()
    if (year !in 1..<10000) {
        throw DateTimeException("The year (" + year + ") is out of range.")
    }
    if (month !in 1..<13) {
        throw DateTimeException("The month (" + month + ") is out of range.")
    }
    // These are only coarse range checks: "20230230" passes them, and LocalDate.of then throws
    // DateTimeException for the invalid day.
    if (day !in 1..<32) {
        throw DateTimeException("The day (" + day + ") is out of range.")
    }
    return LocalDate.of(year, month, day)
}

/**
 * Parse a date of YYYYMMDD format.
 * @param source A YYYYMMDD format string.
 * @return Date. Returns null when error occurs.
 */
fun parseDateStringOrNull(source: String?): LocalDate? {
    var date: LocalDate?
    try {
        date = if (source == null) {
            null
        } else {
            parseDateString(source)
        }
    } catch (e: Exception) {
        date = null
    }
    return date
}

/**
 * Return the string in the key.
 */
@Throws(JSONException::class)
fun getRequiredString(jsonObject: JSONObject, name: String): String {
    // isNull is true for both a missing key and a JSON null, so either case throws a JSONException
    // naming the key.
    if (jsonObject.isNull(name)) {
        throw JSONException("$name is null.")
    }
    return jsonObject.getString(name)
}

/**
 * Return the string in the key.
 */
@Throws(JSONException::class)
fun getOptionalString(jsonObject: JSONObject, name: String): String? {
    if (jsonObject.isNull(name)) {
        return null
    }
    return jsonObject.getString(name)
}

/**
 * Return the date in the key.
 */
@Throws(JSONException::class)
fun getOptionalDate(jsonObject: JSONObject, name: String): LocalDate? {
    if (jsonObject.isNull(name)) {
        return null
    }
    // LocalDate.parse expects ISO yyyy-MM-dd text, unlike the YYYYMMDD helpers here. A malformed
    // value throws DateTimeParseException, not JSONException.
    return LocalDate.parse(jsonObject.getString(name))
}

/**
 * Parse a device type ID list.
 */
fun parseDeviceTypeIdList(source: String): List<DeviceTypeID> {
    return try {
        // valueOf needs the exact, case-sensitive constant name after trimming. One unknown name
        // throws, and the catch turns the whole result into an empty list. An empty source splits
        // to [""] and also ends up empty.
        var list = source.split(",").map { str ->
            DeviceTypeID.valueOf(str.trim())
        }

        // Search for none. [NONE]
        if (list.size == 1 && list[0] == DeviceTypeID.NONE) {
            // Only a lone NONE maps to an empty list; "NONE, X" keeps NONE as an element.
            list = emptyList()
        }

        list
    } catch (e: IllegalArgumentException) {
        emptyList()
    }
}

/**
 * A blank source returns an empty list directly. Otherwise, an IllegalArgumentException from
 * MacAddress.parse on any entry empties the whole result; other exception types are not caught.
 */
fun parseMacAddressList(source: String): List<MacAddress> {
    return if (source.trim().isEmpty()) {
        emptyList()
    } else {
        try {
            source.split(",").map { macAddrStr ->
                MacAddress.parse(macAddrStr.trim())
            }
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }
}

/**
 * Each byte is written high nibble first, in uppercase. Masking after toInt removes sign
 * extension, so byte -1 becomes "FF" and not a negative value.
 */
fun byteArrayToHexString(bytes: ByteArray): String {
    val builder = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        builder.append(
            toHexChar((b.toInt() shr 4) and 0x0F)
        )
        builder.append(
            toHexChar(b.toInt() and 0x0F)
        )
    }
    return builder.toString()
}

fun toHexChar(value: Int): Char {
    if (value < 0 || value >= 16) {
        throw IllegalArgumentException("Invalid hex value: " + value)
    }

    // 0x30 is '0', and 0x37 + 10 is 0x41, 'A', so the letters come out uppercase.
    val code =
        if (value in 0..9) {
            value + 0x30
        } else {
            value + 0x37
        }
    if (code !in Char.MIN_VALUE.code..Char.MAX_VALUE.code) {
        throw IllegalArgumentException("Invalid Char code: " + code)
    }

    return Char(code)
}

fun parseHexString(hexString: String): ByteArray {
    // Two characters make one byte, so odd lengths are rejected. An empty string yields an empty
    // array.
    if (hexString.length % 2 != 0) {
        throw IllegalArgumentException("Invalid hex string length: " + hexString.length)
    }

    val result = ByteArray(hexString.length / 2) { 0 }
    var i = 0
    while (i < hexString.length) {
        // The first character of each pair is the high nibble. For example, "1aF0" gives [0x1A,
        // 0xF0], where 0xF0 is stored as byte -16.
        result[i / 2] = ((parseHexChar(hexString[i]) shl 4)
                + parseHexChar(hexString[i+1])).toByte()
        i += 2
    }
    return result
}

fun parseHexChar(hexChar: Char): Int {
    return if (hexChar in '0' ..'9') {
        hexChar.code - 0x30
    } else if (hexChar in 'A'..'F') {
        hexChar.code - 0x37
    } else if (hexChar in 'a'..'f') {
        // 0x57 + 10 is 0x61, 'a', so lowercase is accepted as well as uppercase.
        hexChar.code - 0x57
    } else {
        throw IllegalArgumentException("Invalid hex char: " + hexChar.code)
    }
}

/**
 * Returns a File in the internal or external cache directory with at least requiredSize
 * allocatable bytes, or null. The file itself is neither created nor space-reserved here.
 */
fun getCacheOutputFile(
    context: Context,
    filename: String,
    requiredSize: Int
): File? {
    var result: File?
    try {
        // Cache directory.
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val cacheDir = context.cacheDir
        val cacheUUID = storageManager.getUuidForPath(cacheDir)
        val cacheFile = File(cacheDir, filename)
        // Stale copies are removed from both directories, whichever is chosen later, so
        // getCacheInputFile, which checks the internal cache first, cannot return an old file from
        // the other one.
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
        // These StorageManager calls and getUuidForPath work per volume UUID and can throw
        // IOException, which the catch below turns into a null result.
        val cacheQuota = storageManager.getCacheQuotaBytes(cacheUUID)
        val cacheAllocatableBytes = storageManager.getAllocatableBytes(cacheUUID)

        // External cache directory.
        var extCacheUUID: UUID? = null
        var extCacheFile: File? = null
        var extCacheQuota = 0L
        var extCacheAllocatableBytes = 0L
        val externalCacheDir = context.externalCacheDir
        if (externalCacheDir != null) {
            extCacheUUID = storageManager.getUuidForPath(externalCacheDir)
            extCacheFile = File(externalCacheDir, filename)
            if (extCacheFile.exists()) {
                extCacheFile.delete()
            }
            extCacheQuota = storageManager.getCacheQuotaBytes(extCacheUUID)
            extCacheAllocatableBytes = storageManager.getAllocatableBytes(extCacheUUID)
        }

        // Select a preferable cache file.
        if (extCacheUUID == null) {
            // External cache is not available.
            result = if (cacheAllocatableBytes < requiredSize) {
                // Not enough space on cache.
                null
            } else {
                cacheFile
            }
        } else {
            // With requiredSize 100: internal 50 and external 200 picks external. If both have 200
            // and the quotas are 10 and 20, external wins. Equal quotas favour the internal file.
            if (cacheAllocatableBytes < requiredSize
                && extCacheAllocatableBytes >= requiredSize) {
                // Cache doesn't have enough space but ext cache has.
                result = extCacheFile
            } else if (cacheAllocatableBytes >= requiredSize
                && extCacheAllocatableBytes < requiredSize) {
                // Cache has enough space but ext cache doesn't have.
                result = cacheFile
            } else if (cacheAllocatableBytes >= requiredSize
                && extCacheAllocatableBytes >= requiredSize) {
                // Both have enough space; prefer the one with the larger quota.
                result = if (cacheQuota < extCacheQuota) {
                    extCacheFile
                } else {
                    cacheFile
                }
            } else {
                // Neither has enough space.
                result = null
            }
        }

        // This warning covers only the not-enough-space case; exceptions are logged separately by
        // the catch.
        if (result == null) {
            Log.w("nwm", "Util.getCacheOutputFile: Not enough space for $filename (${requiredSize} bytes).")
        }

    } catch (e: Exception) {
        Log.w("nwm", "Util.getCacheOutputFile: Error occurred: $e")
        result = null
    }
    return result
}

fun getCacheInputFile(
    context: Context,
    filename: String
): File? {
    var result: File?
    try {
        // Cache directory.
        val cacheFile = File(context.cacheDir, filename)
        // The internal cache is checked first, so if both directories hold the file, the internal
        // one is returned. Size and content are not checked.
        if (cacheFile.exists()) {
            result = cacheFile
        } else {
            val externalCacheDir = context.externalCacheDir
            if (externalCacheDir != null) {
                // External cache directory.
                val extCacheFile = File(externalCacheDir, filename)
                if (extCacheFile.exists()) {
                    result = extCacheFile
                } else {
                    result = null
                }
            } else {
                result = null
            }
        }
    } catch (e: Exception) {
        Log.w("nwm", "Util.getCacheInputFile: Error occurred: $e")
        result = null
    }
    return result
}

fun showView(view: View, show: Boolean) {
    val lp = view.layoutParams
    // A height of 0 hides the view without changing its visibility, and width is untouched. The
    // view must already have layout params, and reassigning them requests a new layout.
    lp.height = if (show) ViewGroup.LayoutParams.WRAP_CONTENT else 0
    view.layoutParams = lp
}
