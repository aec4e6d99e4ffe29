/*
 * Checks the sound screen, the user EQ editor and the operation guide with a connected headset
 * whose EQ the test sets and reads. EQs are compared in the 15-byte layout from
 * EqInfo.toByteArray, which holds five bands of frequency, gain and Q index. The sound screen's
 * Prev and Next cycle through the presets and the user EQ slots and write each one to the headset.
 * The editor sends every change and stores its slot in the preferences as hex. A failed read or a
 * refused write sends the app back to Home, disconnected.
 */
package net.veldemex.nwm.mbh001

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import net.veldemex.nwm.AppTestSupport.connectHeadset
import net.veldemex.nwm.AppTestSupport.prefs
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.ui.EqualizerGraph
import net.veldemex.nwm.mbh001.ui.Mbh001OperationFragment
import net.veldemex.nwm.mbh001.ui.Mbh001SoundFragment
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.ui.HomeFragment
import net.veldemex.nwm.util.byteArrayToHexString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The sound presets, the user EQ editor and the operation guide, with the headset connected. */
@RunWith(RobolectricTestRunner::class)
class SoundTest {
    /**
     * Started as each test instance is built, before any test runs, and stopped in stop.
     */
    private val server = startServer()
    private lateinit var activity: MainActivity
    private lateinit var headset: Mbh001Headset

    @After
    fun stop() {
        // The guard covers a test that fails before connect sets headset.
        if (::headset.isInitialized) headset.goAway()
        server.stop()
    }

    private fun connect() {
        connectHeadset().let { (activity, headset) -> this.activity = activity; this.headset = headset }
        // The sound and operation screens are opened only once the activity reports full mode.
        assertTrue(settle { activity.isMbh001FullMode() })
    }

    /**
     * The nav host's current destination, which tells which screen is showing.
     */
    private fun screen(): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment

    private fun view(id: Int): View = activity.findViewById(id)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Draws a frame of [view], as the screen does (Robolectric draws none by itself). */
    private fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    /**
     * A fresh 15-byte array holding eqInfo's layout from offset 0, for comparing with the
     * headset's bytes.
     */
    private fun bytes(eqInfo: EqInfo) = ByteArray(15).also { eqInfo.toByteArray(it, 0) }

    /** Opens the sound screen from Home and waits until it names the headset's EQ. */
    private fun openSound(title: String) {
        view(R.id.home_mbh001_sound_button).performClick()
        // The title follows the headset's EQ as read, so waiting for it also waits for the read.
        assertTrue(settle { screen() is Mbh001SoundFragment && text(R.id.mbh001_sound_equalizer_title) == title })
    }

    /** Clicks Prev or Next and waits for the headset's confirmation (the buttons come back). */
    private fun step(button: Int) {
        view(button).performClick()
        // The click hides the button at once, while the write is pending.
        assertFalse(view(button).shown())
        assertTrue(settle { view(button).shown() })
    }

    /**
     * Five bands in the LowShelf, Peak, Peak, Peak, HighShelf order that parsing gives; their
     * indices match no preset.
     */
    private val mine = EqInfo("Mine", arrayOf(
        EqParam(EqFilterType.LowShelf, 40, 80, 22), EqParam(EqFilterType.Peak, 90, 50, 30), EqParam(EqFilterType.Peak, 114, 61, 22),
        EqParam(EqFilterType.Peak, 150, 70, 22), EqParam(EqFilterType.HighShelf, 170, 55, 22)))

    @Test
    fun soundNamesTheHeadsetEqAndStepsThroughPresetsAndUserEqs() {
        // Puts "Mine" in user slot 1 before connecting, as its name and the hex of its bytes, so
        // the app can name it.
        prefs().edit().putString("MainActivity_MBH001UserEqName1", "Mine")
            .putString("MainActivity_MBH001UserEqInfo1", byteArrayToHexString(bytes(mine))).commit()
        connect()
        headset.setEq(bytes(mine))
        openSound("Mine")
        assertTrue(view(R.id.mbh001_sound_customize_button).shown())
        // Prev from the first user slot goes to Dynamic, so the presets come just before the user
        // slots in the cycle.
        step(R.id.mbh001_sound_prev_button)
        assertEquals("Dynamic", text(R.id.mbh001_sound_equalizer_title))
        assertTrue(headset.eq.contentEquals(bytes(EqInfo.EQ_DYNAMIC)))
        assertEquals(EqInfo.EQ_DYNAMIC, activity.findViewById<EqualizerGraph>(R.id.mbh001_sound_equalizer_graph).eqInfo)
        // Customize shows only for a user EQ, not for a preset.
        assertFalse(view(R.id.mbh001_sound_customize_button).shown())
        step(R.id.mbh001_sound_next_button)
        assertEquals("Mine", text(R.id.mbh001_sound_equalizer_title))
        assertTrue(headset.eq.contentEquals(bytes(mine)))
    }

    @Test
    fun anUnknownEqIsNamedNoneAndNextStartsAtBalanced() {
        connect()
        headset.setEq(bytes(mine))
        // Bytes matching no preset and no stored slot are named Unknown, and the graph gets no
        // EqInfo.
        openSound("Unknown")
        assertNull(activity.findViewById<EqualizerGraph>(R.id.mbh001_sound_equalizer_graph).eqInfo)
        step(R.id.mbh001_sound_next_button)
        // From Unknown, Next starts at Balanced and writes its bytes.
        assertEquals("Balanced", text(R.id.mbh001_sound_equalizer_title))
        assertTrue(headset.eq.contentEquals(bytes(EqInfo.EQ_BALANCED)))
    }

    @Test
    fun aFailedReadDisconnects() {
        connect()
        // Zero is outside the index range of each band, so the 15 bytes do not parse and the read
        // counts as failed.
        headset.setEq(ByteArray(15))
        view(R.id.home_mbh001_sound_button).performClick()
        assertTrue(settle { screen() is HomeFragment && !activity.isMbh001Connected() })
    }

    @Test
    fun aRefusedWriteDisconnects() {
        connect()
        headset.setRefusingChanges(true)
        openSound("Balanced")
        // The refused write of the next EQ after Balanced ends the session.
        view(R.id.mbh001_sound_next_button).performClick()
        assertTrue(settle { screen() is HomeFragment && !activity.isMbh001Connected() })
    }

    @Test
    fun userEqSendsEachChangeKeepsTheSlotAndResets() {
        connect()
        headset.setEq(bytes(mine))
        openSound("Unknown")
        // Prev from Unknown wraps to the last user slot, which has no stored name and is shown as
        // "User EQ 5".
        step(R.id.mbh001_sound_prev_button)
        assertEquals("User EQ 5", text(R.id.mbh001_sound_equalizer_title))
        view(R.id.mbh001_sound_customize_button).performClick()
        assertTrue(settle { activity.findViewById<View>(R.id.mbh001usereq_tablayout) != null })
        val tabs = activity.findViewById<TabLayout>(R.id.mbh001usereq_tablayout)
        val graph = activity.findViewById<EqualizerGraph>(R.id.mbh001usereq_graph)
        val clipping = view(R.id.mbh001usereq_clipping_warning_text)
        // Tab 2 is the third band, bytes 6 to 8, Balanced's Peak at 114, 61, 22.
        tabs.getTabAt(2)!!.select()
        view(R.id.mbh001usereq_frequency_minus).performClick()
        view(R.id.mbh001usereq_q_plus).performClick()
        // Gain goes from 61 up to 121 in 60 steps, and the other 10 presses stop at 121, which is
        // +6.0 dB.
        repeat(70) { view(R.id.mbh001usereq_gain_plus).performClick() }
        assertEquals("6.0", text(R.id.mbh001usereq_gain_text))
        // Q plus lowers the Q index from 22 to 21, which shows as 0.77 against 0.71 at 22.
        assertEquals("0.77", text(R.id.mbh001usereq_q_text))
        // The frequency index went from 114 to 113, so the band is now 113, 121, 21.
        assertTrue(settle { headset.eq.copyOfRange(6, 9).contentEquals(byteArrayOf(113, 121, 21)) })
        assertEquals(EqParam(EqFilterType.Peak, 113, 121, 21), graph.eqInfo!!.eqParams[2])
        view(R.id.mbh001usereq_reset_button).performClick()
        // Reset brings every band back to Balanced, and the headset gets its bytes.
        assertEquals("0.0", text(R.id.mbh001usereq_gain_text))
        assertTrue(settle { headset.eq.contentEquals(bytes(EqInfo.EQ_BALANCED)) })

        // Two neighbouring bands at +6 dB lift the curve past the clipping threshold.
        repeat(70) { view(R.id.mbh001usereq_gain_plus).performClick() }
        // The warning is checked after a frame is drawn.
        draw(graph)
        // One band at +6 dB alone does not lift the curve past the threshold.
        assertTrue(clipping.layoutParams.height == 0)
        tabs.getTabAt(1)!!.select()
        repeat(70) { view(R.id.mbh001usereq_gain_plus).performClick() }
        draw(graph)
        // Bytes 4 and 7 are the gains of the second and third bands, both at 121.
        assertTrue(settle { clipping.layoutParams.height != 0 && headset.eq[4] == 121.toByte() && headset.eq[7] == 121.toByte() })
        // Hex of bytes 3 to 8: 5E 79 16 is 94, 121, 22 for band two, and 72 79 16 is 114, 121, 22
        // for band three.
        assertEquals("5E7916727916", prefs().getString("MainActivity_MBH001UserEqInfo5", "")!!.substring(6, 18))

        // The name: too long is refused, a fitting one is kept.
        val name = activity.findViewById<EditText>(R.id.mbh001usereq_name_text)
        // This name is too long, so the warning opens and the update button is disabled.
        name.setText("A name far too long")
        assertTrue(view(R.id.mbh001usereq_name_warning_text).layoutParams.height != 0)
        assertFalse(view(R.id.mbh001usereq_name_update_button).isEnabled)
        name.setText("Bright")
        view(R.id.mbh001usereq_name_update_button).performClick()
        assertEquals("The name was changed.", ShadowToast.getTextOfLatestToast())
        // The name is stored under slot 5, the slot being edited.
        assertEquals("Bright", prefs().getString("MainActivity_MBH001UserEqName5", null))

        // Back on the sound screen the headset's EQ is this slot; a second visit still sends changes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(settle { screen() is Mbh001SoundFragment && text(R.id.mbh001_sound_equalizer_title) == "Bright" })
        view(R.id.mbh001_sound_customize_button).performClick()
        assertTrue(settle { activity.findViewById<View>(R.id.mbh001usereq_gain_minus) != null })
        // The editor reopens on the last tab chosen, the second band.
        assertEquals(1, activity.findViewById<TabLayout>(R.id.mbh001usereq_tablayout).selectedTabPosition)
        view(R.id.mbh001usereq_gain_minus).performClick()
        // A single minus lowers band two's gain from 121 to 120 and is still sent on this second
        // visit.
        assertTrue(settle { headset.eq[4] == 120.toByte() })
    }

    @Test
    fun operationGuideShowsTabsAndKeepsTheChosenOne() {
        connect()
        view(R.id.home_mbh001_operation_button).performClick()
        assertTrue(settle { screen() is Mbh001OperationFragment })
        val tabs = activity.findViewById<TabLayout>(R.id.mbh001operation_tablayout)
        val pages = listOf(R.id.mbh001operation_playing_items, R.id.mbh001operation_calling_items, R.id.mbh001operation_standby_items)
        // For each tab chosen, only the page with the same index shows.
        for (tab in listOf(1, 2, 0, 2)) {
            tabs.getTabAt(tab)!!.select()
            pages.forEachIndexed { page, id -> assertEquals(page == tab, view(id).shown()) }
        }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(settle { screen() is HomeFragment })
        view(R.id.home_mbh001_operation_button).performClick()
        assertTrue(settle { screen() is Mbh001OperationFragment })
        // After going back and reopening, the guide starts on tab 2, the last one chosen.
        assertEquals(2, activity.findViewById<TabLayout>(R.id.mbh001operation_tablayout).selectedTabPosition)
        assertTrue(view(R.id.mbh001operation_standby_items).shown())
    }
}
