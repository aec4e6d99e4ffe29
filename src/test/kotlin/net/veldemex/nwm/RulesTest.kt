/*
 * Unit checks of parsing and storage rules. News.parseList and Firmware.parse are fed hand-built
 * JSONObjects, and a DeviceInfo is written to a Bundle and read back while a different default
 * locale is set.
 */
package net.veldemex.nwm

import android.os.Bundle
import net.veldemex.nwm.data.DeviceInfo
import net.veldemex.nwm.data.DeviceInfoID
import net.veldemex.nwm.restapi.Firmware
import net.veldemex.nwm.restapi.News
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.Locale

/**
 * The server answers' rules: News.parseList and Firmware.parse on missing or wrong fields; and the
 * stored device information.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Wraps raw item texts in a news_list array, e.g. news(a, b) gives an object whose news_list
     * is [a,b].
     */
    private fun news(vararg items: String) = JSONObject("""{"news_list":[${items.joinToString(",")}]}""")

    @Test
    fun oneBadNewsItemFailsTheWholeList() {
        // Each case pairs a valid first item with one bad second item, so the throw shows the
        // whole parse fails rather than skipping the bad item. A missing or null title or a
        // non-number id raises JSONException, an id of 0 raises IllegalArgumentException, and a
        // missing news_list raises JSONException.
        val good = """{"news_id":1,"news_title":"T","news_text":"x"}"""
        assertThrows(JSONException::class.java) { News.parseList(news(good, """{"news_id":2,"news_text":"x"}""")) }
        assertThrows(JSONException::class.java) { News.parseList(news(good, """{"news_id":2,"news_title":null,"news_text":"x"}""")) }
        assertThrows(JSONException::class.java) { News.parseList(news(good, """{"news_id":"two","news_title":"T","news_text":"x"}""")) }
        assertThrows(IllegalArgumentException::class.java) { News.parseList(news(good, """{"news_id":0,"news_title":"T","news_text":"x"}""")) }
        assertThrows(JSONException::class.java) { News.parseList(JSONObject("{}")) }
    }

    @Test
    fun firmwareNeedsVersionAndUrlOnly() {
        // Optional fields that are null or absent come back as null without error, while a missing
        // version or a null download_url throws.
        val firmware = Firmware.parse(JSONObject("""{"version":"1.0.2","download_url":"http://h/f.bin","a_min_app_version":null}"""))
        assertEquals("1.0.2", firmware.version)
        assertEquals("http://h/f.bin", firmware.downloadUrl)
        assertNull(firmware.aMinAppVersion)
        assertNull(firmware.iMinAppVersion)
        assertNull(firmware.eulaText)
        assertThrows(JSONException::class.java) { Firmware.parse(JSONObject("""{"download_url":"http://h/f.bin"}""")) }
        assertThrows(JSONException::class.java) { Firmware.parse(JSONObject("""{"version":"1.0.2","download_url":null}""")) }
    }

    @Test
    fun storedDatesReadBackUnderALocaleWithOtherDigits() {
        val locale = Locale.getDefault()
        // Changes the JVM-wide default locale, which any locale-sensitive formatting in
        // saveToBundle or loadFromBundle would pick up; the DeviceInfo read back must still equal
        // the original.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val info = DeviceInfo(DeviceInfoID(1, "abc"), "n", "s", LocalDate.of(2024, 3, 9), LocalDate.of(2025, 12, 31), "w")
            val bundle = Bundle()
            info.saveToBundle(bundle)
            assertEquals(info, DeviceInfo.loadFromBundle(bundle, info.deviceInfoId))
        } finally {
            // Restored in finally because the default locale is global and would otherwise carry
            // over into later tests in the same JVM.
            Locale.setDefault(locale)
        }
    }
}
