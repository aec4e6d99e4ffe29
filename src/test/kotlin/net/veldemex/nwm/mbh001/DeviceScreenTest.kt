/*
 * Drives the headset's device screen with a stub headset and a stub server. DeviceScreenSteps
 * holds the shared setup, which connects from Home and opens the screen through the drawer's first
 * device row, along with the view lookup helpers. DeviceScreenTest runs each test once for each
 * firmware given by modes, so every check must hold over both links. DeviceScreenOneModeTest fixes
 * RACE firmware and covers the paths that do not differ, plus a headset without GATT. Settings are
 * changed by clicking the screens' controls, then checked on the headset stub and on the views.
 */
package net.veldemex.nwm.mbh001

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.AppTestSupport.startWithHeadset
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.ui.Mbh001AutoPowerOffTimeFragment
import net.veldemex.nwm.mbh001.ui.Mbh001ColorFragment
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
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The device screen and its settings, with the headset connected in RACE (1.0.1) or GATT (1.0.0) mode. */
abstract class DeviceScreenSteps(private val firmware: String) {
    /**
     * Started per test instance; both subclasses inherit it, and stop() shuts it down along with
     * the headset.
     */
    private val server = startServer()
    protected lateinit var activity: MainActivity
    protected lateinit var headset: Mbh001Headset
    /**
     * Decides which outcome refusedSetReverts expects; any firmware string other than 1.0.1 counts
     * as GATT.
     */
    protected val race get() = firmware == "1.0.1"

    @After
    fun stop() {
        // The headset is set only once openDeviceScreen has run, so a test that fails earlier
        // skips goAway.
        if (::headset.isInitialized) headset.goAway()
        server.stop()
    }

    /**
     * The screen currently shown: the nav host's primary navigation fragment.
     */
    protected fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment

    /**
     * Generic, so the caller names the view type at the call, e.g. view<SwitchCompat>(id).
     */
    protected fun <T : View> view(id: Int): T = activity.findViewById(id)

    protected fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Text of the most recent toast Robolectric recorded.
     */
    protected fun toast() = ShadowToast.getTextOfLatestToast()

    /** showView hides by height. */
    protected fun hidden(id: Int) = view<View>(id).layoutParams.height == 0

    /** The headset ([prepare]d) connected from Home, then the drawer's first device row. */
    protected fun openDeviceScreen(firmware: String = this.firmware, prepare: Mbh001Headset.() -> Unit = {}) {
        // prepare is applied to the stub before the connect click, so the headset already holds
        // those settings when the app reads them.
        startWithHeadset(firmware).let { (a, h) -> activity = a; headset = h.apply(prepare) }
        view<View>(R.id.home_mbh001_connect_button).performClick()
        // Connecting gets an explicit, longer wait of 20000.
        assertTrue(settle(20000) { activity.isMbh001Connected() })
        view<View>(R.id.drawer_device1_button).performClick()
        // Waits until the device screen is current and its nickname view is visible, before any
        // test touches the controls.
        assertTrue(settle { fragment() is Mbh001DeviceFragment && view<View>(R.id.mbh001_device_nickname).shown() })
    }
}

@RunWith(ParameterizedRobolectricTestRunner::class)
class DeviceScreenTest(firmware: String) : DeviceScreenSteps(firmware) {
    /**
     * Each array is one set of constructor arguments, so every test in this class runs twice,
     * named by its firmware.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "firmware {0}")
        fun modes() = listOf(arrayOf("1.0.1"), arrayOf("1.0.0"))
    }

    @Test
    fun readsAndShowsTheSettings() {
        // Colour 3 shows as Magenta and power-off value 4 as the none label; the intelligent mic
        // switch stays at the stub's default, off.
        openDeviceScreen { setChargingColor(3); setMultipoint(true); setAutoPowerOffTime(4); setMuteReminder(false) }
        assertEquals("MBH001", text(R.id.mbh001_device_nickname))
        assertEquals("SNDDEE01", text(R.id.mbh001_device_serial_number))
        assertEquals("Magenta", text(R.id.mbh001_device_color_text))
        assertEquals(activity.getString(R.string.mbh001poweroff_none), text(R.id.mbh001_device_auto_power_off_time_text))
        assertTrue(view<SwitchCompat>(R.id.mbh001_device_multipoint_switch).isChecked)
        assertFalse(view<SwitchCompat>(R.id.mbh001_device_intelligent_mic_switch).isChecked)
        assertFalse(view<SwitchCompat>(R.id.mbh001_device_mute_reminder_switch).isChecked)
        // The firmware update notice is expected under both firmware versions.
        assertEquals(activity.getString(R.string.mbh001device_fwupdate_available), text(R.id.mbh001_device_firmware_update))
        assertTrue(view<View>(R.id.mbh001_device_firmware_update_notice).shown())
        // Neither area is folded to zero height here, unlike the SPP-only case below.
        assertFalse(hidden(R.id.mbh001_device_settings_area) || hidden(R.id.mbh001_device_serial_number_area))
    }

    @Test
    fun switchesSetTheHeadset() {
        // Each click toggles a switch from the value it read: multipoint and intelligent mic turn
        // on, the mute reminder turns off, and the link must survive all three.
        openDeviceScreen()
        view<SwitchCompat>(R.id.mbh001_device_multipoint_switch).performClick()
        assertTrue(settle { headset.isMultipoint })
        view<SwitchCompat>(R.id.mbh001_device_intelligent_mic_switch).performClick()
        assertTrue(settle { headset.isIntelligentMic })
        view<SwitchCompat>(R.id.mbh001_device_mute_reminder_switch).performClick()
        assertTrue(settle { !headset.isMuteReminder })
        assertTrue(activity.isMbh001Connected())
    }

    /**
     * A refused set: over RACE the headset answers FF and the screen reverts with [toast]; over GATT
     * the refused write is a link error, which ends the session.
     */
    private fun refusedSetReverts(toast: Int, radio: Int) {
        // The radio expected to be checked is the last accepted value, so callers wait for that
        // value's reply before turning on refusal.
        if (race) {
            assertTrue(settle { toast() == activity.getString(toast) })
            assertTrue(view<RadioButton>(radio).isChecked)
        } else {
            assertTrue(settle { fragment() is HomeFragment && !activity.isMbh001Connected() })
        }
    }

    @Test
    fun ledColour() {
        // Colour 1 is read as blue.
        openDeviceScreen { setChargingColor(1) }
        view<View>(R.id.mbh001_device_color_button).performClick()
        assertTrue(settle {
            fragment() is Mbh001ColorFragment && view<RadioButton>(R.id.mbh001_color_blue_radiobutton).isChecked
        })
        view<View>(R.id.mbh001_color_yellow_button).performClick()
        assertTrue(settle { headset.chargingColor == 4 })
        settle(1000) // the reply reaches the screen
        // Refusal is turned on only after the yellow reply has arrived, so yellow is the value a
        // refusal reverts to, and the stub still holds 4 afterwards.
        headset.setRefusingChanges(true)
        view<View>(R.id.mbh001_color_white_button).performClick()
        refusedSetReverts(R.string.mbh001color_update_ng, R.id.mbh001_color_yellow_radiobutton)
        assertEquals(4, headset.chargingColor)
    }

    @Test
    fun autoPowerOffTime() {
        openDeviceScreen()
        view<View>(R.id.mbh001_device_auto_power_off_time_button).performClick()
        assertTrue(settle {
            fragment() is Mbh001AutoPowerOffTimeFragment && view<RadioButton>(R.id.mbh001_poweroff_min30_radiobutton).isChecked
        })
        // Pairs each option's button with the value the headset stores: 5 min is 0, 10 min is 1,
        // 30 min is 2, 60 min is 3 and none is 4. Starting from 30 min, each click differs from
        // the value before it, and the list ends back on 30 min, so the refused none below reverts
        // to it.
        val choices = listOf(R.id.mbh001_poweroff_min5 to 0, R.id.mbh001_poweroff_min10 to 1, R.id.mbh001_poweroff_min60 to 3,
            R.id.mbh001_poweroff_none to 4, R.id.mbh001_poweroff_min30 to 2)
        for ((choice, id) in choices) {
            view<View>(choice).performClick()
            assertTrue(settle { headset.autoPowerOffTime == id })
            settle(1000) // the reply reaches the screen
        }
        headset.setRefusingChanges(true)
        view<View>(R.id.mbh001_poweroff_none).performClick()
        refusedSetReverts(R.string.mbh001poweroff_update_ng, R.id.mbh001_poweroff_min30_radiobutton)
        assertEquals(2, headset.autoPowerOffTime)
    }
}

/** Checks that take the same path in both modes, run once (RACE), and SPP-only mode. */
@RunWith(RobolectricTestRunner::class)
class DeviceScreenOneModeTest : DeviceScreenSteps("1.0.1") {
    @Test
    fun sppOnlyHidesTheSettings() {
        // Passes 1.0.0 even though this class fixes 1.0.1, and the stub's GATT is turned off,
        // leaving only SPP; the settings and serial number areas must then both be folded away.
        openDeviceScreen("1.0.0") { setGattAvailable(false) }
        assertTrue(hidden(R.id.mbh001_device_settings_area))
        assertTrue(hidden(R.id.mbh001_device_serial_number_area))
    }

    @Test
    fun deviceName() {
        openDeviceScreen()
        view<View>(R.id.mbh001_device_device_name_button).performClick()
        assertTrue(settle { fragment() is Mbh001DeviceNameFragment })
        val text = view<EditText>(R.id.mbh001devicename_text)
        val warning = view<TextView>(R.id.mbh001devicename_warning)
        val update = view<View>(R.id.mbh001devicename_update_button)
        // An empty name and a 31-byte ASCII name each show their own warning and disable the
        // update button.
        text.setText("")
        assertEquals(activity.getString(R.string.mbh001devicename_no_devicename), warning.text.toString())
        assertFalse(update.isEnabled)
        text.setText("A".repeat(31))
        assertEquals(activity.getString(R.string.mbh001devicename_too_long_bytes), warning.text.toString())
        assertFalse(update.isEnabled)
        text.setText("Office headset")
        update.performClick()
        // An edit while the name is being set allows no second request.
        text.setText("Office headset 2")
        assertFalse(update.isEnabled)
        // On success the app returns to the device screen with the OK toast, and the new name
        // reaches the headset, the screen's nickname and the drawer's first device row.
        assertTrue(settle { fragment() is Mbh001DeviceFragment && view<View>(R.id.mbh001_device_nickname).shown() })
        assertEquals(activity.getString(R.string.mbh001devicename_update_ok), toast())
        assertEquals("Office headset", headset.name)
        assertEquals("Office headset", text(R.id.mbh001_device_nickname))
        assertEquals("Office headset", text(R.id.drawer_mydevice1_name))
    }

    @Test
    fun supportOpensItsPage() {
        openDeviceScreen()
        view<View>(R.id.mbh001_device_support_button).performClick()
        // Like the drawer's inquiry button, support opens a VIEW intent for a URL string instead
        // of navigating.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.mbh001device_support_url), intent.dataString)
    }

    @Test
    fun unregister() {
        openDeviceScreen()
        view<View>(R.id.mbh001_device_unregister_button).performClick()
        // The dialog is fetched again after the wait, and its positive button confirms
        // unregistering.
        assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle { !headset.isLinked && fragment() is HomeFragment })
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mbh001device_unregister_ok)))
        // Besides unlinking and returning Home, unregistering clears the remembered device list
        // and the device ids in the authenticator's user info.
        assertTrue(activity.getLastConnectedDeviceList().isEmpty())
        assertTrue(activity.authenticator.getUserInfo().deviceInfoIdList.isEmpty())
    }
}
