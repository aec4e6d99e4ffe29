/*
 * Checks rules beneath the headset's device screen: a failed read ends the connection, the status
 * byte of a set reply maps to a result code, and the name limit counts UTF-8 bytes. Two tests
 * connect a stub headset through connectHeadset, which returns the activity and the headset. The
 * headset is kept so that stop() can send it away after the test.
 */
package net.veldemex.nwm.mbh001

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import net.veldemex.nwm.AppTestSupport.connectHeadset
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.ui.Mbh001DeviceFragment
import net.veldemex.nwm.mbh001.ui.Mbh001DeviceNameFragment
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.ui.HomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the device screen rests on. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private val server = startServer()
    /**
     * Null until connected() runs; the parse-only test never sets it, so stop() then skips goAway.
     */
    private var headset: Mbh001Headset? = null

    @After
    fun stop() {
        headset?.goAway()
        server.stop()
    }

    private fun connected(): MainActivity = connectHeadset().let { (activity, headset) -> this.headset = headset; activity }

    /**
     * The nav host's primary navigation fragment, which is the screen currently shown in it.
     */
    private fun MainActivity.fragment() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment

    @Test
    fun aFailedReadDisconnects() {
        val activity = connected()
        headset!!.chargingColor = 9 // no such colour: the reply is malformed (code 99)
        // Opening the device screen makes the app read the settings and meet the malformed reply;
        // the app must then go back Home, drop the connection and unlink the headset.
        activity.findViewById<View>(R.id.drawer_device1_button).performClick()
        assertTrue(settle { activity.fragment() is HomeFragment && !activity.isMbh001Connected() })
        assertFalse(headset!!.isLinked)
    }

    @Test
    fun aSetStatusOfFfGivesCode255() {
        // Builds a custom-command message whose last content byte is the status under test and
        // returns the code parsed from it; the !! requires parse to give a response. For example,
        // status 0xFF maps to 255, 0x00 to 0 and 0x01 to 99.
        fun code(status: Int) = RaceResponse.parse(LorvevelBaseMsg().apply {
            setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD)
            setMsgContent(byteArrayOf(0x05, 0x5B, 0x03, 0x00, 0x81.toByte(), 0x00, status.toByte()))
        })!!.code
        assertEquals(255, code(0xFF))
        assertEquals(0, code(0x00))
        assertEquals(99, code(0x01))
    }

    @Test
    fun theNameLimitCountsUtf8Bytes() {
        val activity = connected()
        activity.findViewById<View>(R.id.drawer_device1_button).performClick()
        fun rename() = activity.findViewById<View>(R.id.mbh001_device_device_name_button)
        // The wait covers both the screen and an enabled rename button before the click.
        assertTrue(settle { activity.fragment() is Mbh001DeviceFragment && rename().isEnabled })
        rename().performClick()
        assertTrue(settle { activity.fragment() is Mbh001DeviceNameFragment })
        val text = activity.findViewById<EditText>(R.id.mbh001devicename_text)
        val update = activity.findViewById<View>(R.id.mbh001devicename_update_button)
        // あ is three bytes in UTF-8, so ten of them sit exactly at the byte limit, and one more
        // ASCII letter goes past it, although the text is only 11 characters long.
        text.setText("あ".repeat(10)) // 10 characters, 30 bytes
        assertTrue(update.isEnabled)
        text.setText("あ".repeat(10) + "a") // 11 characters, 31 bytes
        assertFalse(update.isEnabled)
        assertEquals(activity.getString(R.string.mbh001devicename_too_long_bytes),
            activity.findViewById<TextView>(R.id.mbh001devicename_warning).text.toString())
    }
}
