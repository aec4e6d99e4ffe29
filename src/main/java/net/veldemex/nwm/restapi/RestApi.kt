/*
 * Blocking HTTP GET calls to the NWM server for news, info document versions and texts, and
 * firmware metadata. Each public function builds a URL from `NWM_API_URL`, opens a connection
 * through `makeConnection` with the API key header, and connects. On a 2xx status it reads the
 * body through the `readResponse*` helpers. Any other status has its body logged, compacted when
 * it parses as JSON. Every exception is caught and logged, so callers see only null on failure.
 * The connection is disconnected in `finally` on every path.
 */
package net.veldemex.nwm.restapi

import android.util.Log

import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

// The Java system property nwm.api.url points the app at another server (the tests, the start);
// without it the given host is used.
val NWM_API_URL: String get() = System.getProperty("nwm.api.url", "https://api.example:10443")
const val CTAG = "RestApi"

/**
 * Applied to every connection in `makeConnection`: 3 s to establish the connection, 5 s of silence
 * while reading.
 */
const val HTTP_CONNECT_TIMEOUT_MS = 3000
const val HTTP_READ_TIMEOUT_MS = 5000

/**
 * Sent as the `x-api-key` request header whenever `makeConnection` gets `apiKey = true`, which
 * each fetch here passes.
 */
const val NWM_API_KEY = "secure_expected_api_key_value"

/**
 * Returns null on any failure, never an empty list. An empty list means the server sent an empty
 * `news_list`.
 */
fun getNews(langCode: String, testMode: Boolean): List<News>? {

    var newsList: List<News>? = null
    var http: HttpURLConnection? = null

    try {

        // e.g. langCode "en" and testMode true give the path "/v1/news/en?test=1".
        val testModeOption = if (testMode) "?test=1" else ""
        val urlString = "$NWM_API_URL/v1/news/$langCode$testModeOption"
        Log.i("nwm", "RestApi.getNews: URL=$urlString")

        val url = URL(urlString)

        http = makeConnection(
            url = url,
            method = "GET",
            apiKey = true
        )

        http.connect()

        val responseCode = http.responseCode
        if (responseCode in 200..299) {
            val json = readResponseJson(http)
            val list = News.parseList(json)
            // The log shows the list re-serialized after parsing, not the raw body.
            Log.i("nwm", "RestApi.getNews: Succeeded: ${News.toListJSONObject(list)}")
            newsList = list
        } else {
            val response = readResponseString(http)
            // A non-JSON error body is not an error here; it falls back to the raw text below.
            val responseJson = try {
                JSONObject(response)
            } catch (e: JSONException) {
                null
            }
            val prettyResponse = responseJson?.toString() ?: response
            Log.e("nwm", "RestApi.getNews: Failed: $prettyResponse")
        }
    } catch (e: Exception) {
        // Catches malformed URLs, I/O errors and timeouts, `JSONException` and failed `require`
        // checks alike. The result then stays null.
        Log.e("nwm", "RestApi.getNews: error=$e")
    } finally {
        // `http` is still null if `makeConnection` threw, hence the safe call.
        http?.disconnect()
    }

    return newsList
}

/**
 * The 2xx body is returned as raw text, unparsed. The path uses the enum's id, e.g.
 * `PRIVACY_POLICY` requests "/v1/info/2".
 */
fun getInfoVersion(infoType: InfoType): String? {

    var ver: String? = null
    var http: HttpURLConnection? = null

    try {

        val urlString = "$NWM_API_URL/v1/info/${infoType.id}"
        Log.i("nwm", "RestApi.getInfoVersion: URL=$urlString")

        val url = URL(urlString)

        http = makeConnection(
            url = url,
            method = "GET",
            apiKey = true
        )

        http.connect()

        val responseCode = http.responseCode
        if (responseCode in 200..299) {
            val response = readResponseString(http)
            Log.i("nwm", "RestApi.getInfoVersion: Succeeded: $response")
            ver = response
        } else {
            val response = readResponseString(http)
            val responseJson = try {
                JSONObject(response)
            } catch (e: JSONException) {
                null
            }
            val prettyResponse = responseJson?.toString() ?: response
            Log.e("nwm", "RestApi.getInfoVersion: Failed: $prettyResponse")
        }
    } catch (e: Exception) {
        Log.e("nwm", "RestApi.getInfoVersion: error=$e")
    } finally {
        http?.disconnect()
    }

    return ver
}

/**
 * Takes a plain Int rather than `InfoType`, e.g. (1, "ja") requests "/v1/info/1/ja".
 */
fun getInfo(infoTypeId: Int, langCode: String): String? {

    var info: String? = null
    var http: HttpURLConnection? = null

    try {

        val urlString = "$NWM_API_URL/v1/info/$infoTypeId/$langCode"
        Log.i("nwm", "RestApi.getInfo: URL=$urlString")

        val url = URL(urlString)

        http = makeConnection(
            url = url,
            method = "GET",
            apiKey = true
        )

        http.connect()

        val responseCode = http.responseCode
        if (responseCode in 200..299) {
            val response = readResponseString(http)
            // Shorten the text for the log: at most 100 chars, up to the first line break
            val logResponse = (if (response.length > 100) response.substring(0, 100) + "..." else response).let {
                val index = it.indexOf('\n')
                if (index >= 0) it.substring(0, index) + "..." else it
            }
            Log.i("nwm", "RestApi.getInfo: Succeeded: $logResponse")
            info = response
        } else {
            val response = readResponseString(http)
            val responseJson = try {
                JSONObject(response)
            } catch (e: JSONException) {
                null
            }
            val prettyResponse = responseJson?.toString() ?: response
            Log.e("nwm", "RestApi.getInfo: Failed: $prettyResponse")
        }
    } catch (e: Exception) {
        Log.e("nwm", "RestApi.getInfo: error=$e")
    } finally {
        http?.disconnect()
    }

    return info
}

fun getFirmware(deviceType: Int, langCode: String?): Firmware? {

    var firmware: Firmware? = null
    var http: HttpURLConnection? = null

    try {

        // A null language leaves out the last path segment, e.g. device type 3 gives
        // "/v1/firmware/3".
        val urlString = if (langCode == null) {
            "$NWM_API_URL/v1/firmware/$deviceType"
        } else {
            "$NWM_API_URL/v1/firmware/$deviceType/$langCode"
        }
        Log.i("nwm", "RestApi.getFirmware: URL=$urlString")

        val url = URL(urlString)

        http = makeConnection(
            url = url,
            method = "GET",
            apiKey = true
        )

        http.connect()

        val responseCode = http.responseCode
        if (responseCode in 200..299) {
            val json = readResponseJson(http)
            val fw = Firmware.parse(json)
            Log.i("nwm", "RestApi.getFirmware: Succeeded: ${fw.toJSONObject()}")
            firmware = fw
        } else {
            val response = readResponseString(http)
            val responseJson = try {
                JSONObject(response)
            } catch (e: JSONException) {
                null
            }
            val prettyResponse = responseJson?.toString() ?: response
            Log.e("nwm", "RestApi.getFirmware: Failed: $prettyResponse")
        }
    } catch (e: Exception) {
        Log.e("nwm", "RestApi.getFirmware: error=$e")
    } finally {
        http?.disconnect()
    }

    return firmware
}

fun getLatestFirmware(deviceType: Int): Firmware? = getFirmware(deviceType, null)

/**
 * `openConnection` does not connect yet; callers call `connect`. A URL whose connection is not an
 * `HttpURLConnection` fails the safe cast and throws `IOException`.
 */
private fun makeConnection(url: URL, method: String, apiKey: Boolean): HttpURLConnection {
    val conn = (if (url.protocol == "https") {
        url.openConnection() as? HttpsURLConnection
    } else {
        url.openConnection() as? HttpURLConnection
    }) ?: throw IOException("Failed to create a connection object.")
    conn.apply {
        requestMethod = method
        if (apiKey) {
            setRequestProperty("x-api-key", NWM_API_KEY)
        }
        connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        readTimeout = HTTP_READ_TIMEOUT_MS
        doOutput = false
        doInput = true
        // Together with `useCaches = false`, this asks for a fresh, unconditional response rather
        // than a cached one.
        ifModifiedSince = 0
        useCaches = false
        allowUserInteraction = false
        instanceFollowRedirects = true
    }
    return conn
}


/**
 * `HttpURLConnection.getInputStream` throws for error statuses, so an error body can only be read
 * from `errorStream`.
 */
private fun readResponseBytes(conn: HttpURLConnection): ByteArray {
    val responseCode = conn.responseCode // レスポンスコードの取得
    val inputStream = if (responseCode in 200..299) {
        conn.inputStream
    } else {
        conn.errorStream
    }
    // Reads to end of stream, holding the whole body in memory.
    return BufferedInputStream(inputStream).readBytes()
}

private fun readResponseString(conn: HttpURLConnection): String {
    val data = readResponseBytes(conn)
    // Decoded as UTF-8 whatever charset the response declares.
    return String(data, Charsets.UTF_8)
}

private fun readResponseJson(conn: HttpURLConnection): JSONObject {
    // Throws `JSONException` when the body is not a JSON object; the callers' catch blocks log it
    // and return null.
    return JSONObject(readResponseString(conn))
}
