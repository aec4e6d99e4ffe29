/*
 * Drives MainActivity's start under Robolectric against a local NwmServerStub, checking the
 * first-run agreement, the dialogs for missing Bluetooth and for a server version or text that
 * cannot be loaded, and the agreement asked again when the server has newer versions. Each test
 * arranges the server data, the Bluetooth shadow or the stored agreement before building the
 * activity. It then presses Start where the start screen shows and polls with settle, because the
 * server calls finish off the main thread. Tests may replace the server held in the field, and
 * @After stops whichever one is there at the end.
 */
package net.veldemex.nwm

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import net.veldemex.nwm.AppTestSupport.agreeBefore
import net.veldemex.nwm.AppTestSupport.prefs
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.stubs.server.NwmServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files
import java.nio.file.Path

/** The start: first run and agreement, server errors, re-agreement. */
@RunWith(RobolectricTestRunner::class)
class AgreementTest {
    /**
     * Set by startServer's edit callback while the field below initialises, so it points at this
     * test's temporary copy of the server data; the text test deletes and restores a file in it
     * while the server runs.
     */
    private lateinit var data: Path
    /**
     * A var so a test can stop it and start another; each startServer also resets the nwm.api.url
     * property, so the app calls the latest server.
     */
    private var server: NwmServerStub = startServer { data = it }

    @After
    fun stop() = server.stop()

    /**
     * setup takes the activity through create, start and resume, so the start screen and its
     * server calls begin here.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Callers first settle until a dialog is showing; otherwise the cast fails.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Used only on a first run; tests with a stored agreement never see the start layout.
     */
    private fun pressStart(activity: MainActivity) {
        assertTrue(settle { activity.view(R.id.start_layout).shown() })
        activity.view(R.id.start_button).performClick()
    }

    @Test
    fun firstRunAgreesAndGoesToDeviceSelection() {
        val activity = start()
        pressStart(activity)
        // The Agree button only becomes enabled once the texts have loaded; the text-error test
        // shows it staying disabled when a text fails.
        assertTrue(settle { activity.view(R.id.agreement_layout).shown() && activity.view(R.id.agreement_agree_button).isEnabled })
        assertEquals(activity.getString(R.string.agreement_title_1st), activity.text(R.id.agreement_title))
        assertEquals(activity.getString(R.string.agreement_explanation_1st), activity.text(R.id.agreement_message))
        assertTrue(activity.text(R.id.agreement_eula_text).contains("End User License Agreement"))
        assertTrue(activity.text(R.id.agreement_policy_text).contains("Privacy Policy"))
        val next = activity.view(R.id.agreement_next_button)
        val check = activity.findViewById<ImageView>(R.id.agreement_check_image)
        // Next stays disabled until Agree is pressed, and Agree also swaps the check image to
        // check_on.
        assertFalse(next.isEnabled)

        activity.view(R.id.agreement_agree_button).performClick()
        assertEquals(R.drawable.check_on, shadowOf(check.drawable).createdFromResId)
        assertTrue(next.isEnabled)
        next.performClick()

        assertTrue(settle { Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id == R.id.deviceSelectionFragment })
        assertTrue(activity.view(R.id.drawer_layout).shown())
        // The app stores the versions the server gave, plus the texts as raw HTML, while the views
        // show the rendered text.
        assertEquals("1.0.0.0", prefs().getString("MainActivity_AgreedEulaVersion", null))
        assertEquals("1.0.0.0", prefs().getString("MainActivity_AgreedPolicyVersion", null))
        assertTrue(prefs().getString("MainActivity_EulaText", "")!!.contains("<h1>End User License Agreement</h1>"))
        assertTrue(prefs().getString("MainActivity_PolicyText", "")!!.contains("<h1>Privacy Policy</h1>"))
    }

    @Test
    fun noBluetoothShowsDialogAndQuits() {
        // Once Bluetooth is reported as unsupported, Start leads to the no-Bluetooth dialog, and
        // its positive button finishes the activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = start()
        pressStart(activity)
        assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(activity.getString(R.string.nobtdialog_message), latestDialog().message())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle { activity.isFinishing })
    }

    @Test
    fun versionErrorThenRetrySucceeds() {
        // With the server stopped before the start, the version fetch fails, the retry/cancel
        // dialog shows and the EULA view shows the load error.
        server.stop()
        val activity = start()
        pressStart(activity)
        assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.eulaversionerror_message), dialog.message())
        assertEquals(activity.getString(R.string.dialog_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals(activity.getString(R.string.dialog_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        assertEquals(activity.getString(R.string.drawer_load_error), activity.text(R.id.agreement_eula_text))

        // Port 0 gives the new server its own port; startServer updates the URL property before
        // Retry refetches.
        server = startServer()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle { activity.view(R.id.agreement_agree_button).isEnabled })
        assertTrue(activity.text(R.id.agreement_eula_text).contains("End User License Agreement"))
    }

    @Test
    fun textErrorRetriesOnlyTheTexts() {
        // Only the EULA text file is removed, so the versions still load and the dialog is the
        // text error with Agree disabled; restoring the file is enough for Retry to succeed.
        val eula = data.resolve("info/1/en.html")
        val saved = Files.readString(eula)
        Files.delete(eula)
        val activity = start()
        pressStart(activity)
        assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.eulatexterror_message), dialog.message())
        assertFalse(activity.view(R.id.agreement_agree_button).isEnabled)

        Files.writeString(eula, saved)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle { activity.view(R.id.agreement_agree_button).isEnabled })
        assertTrue(activity.text(R.id.agreement_eula_text).contains("End User License Agreement"))
    }

    @Test
    fun newerEulaAsksAgainOverHomeAndBackReturnsHome() {
        server.stop()
        server = startServer { Files.writeString(it.resolve("info/1/version.txt"), "1.1.0") }
        agreeBefore("1.0.0.0")
        val activity = start()
        assertTrue(settle { activity.view(R.id.agreement_layout).shown() && activity.view(R.id.agreement_agree_button).isEnabled })
        assertEquals(activity.getString(R.string.agreement_title_2nd), activity.text(R.id.agreement_title))
        assertEquals(activity.getString(R.string.agreement_explanation_2nd), activity.text(R.id.agreement_message))

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(settle { activity.view(R.id.drawer_layout).shown() })
        assertFalse(activity.view(R.id.start_layout).shown())
    }

    @Test
    fun aNewerFourthVersionPartAsksNothing() {
        server.stop()
        server = startServer {
            Files.writeString(it.resolve("info/1/version.txt"), "1.0.0.9")
            Files.writeString(it.resolve("info/2/version.txt"), "1.0.0.9")
        }
        agreeBefore("1.0.0.0")
        val activity = start()
        // The start fetches the news only after it compared the versions.
        assertTrue(settle { activity.getUnreadNewsCount() == 2 })
        assertTrue(activity.view(R.id.drawer_layout).shown())
        assertFalse(activity.view(R.id.agreement_layout).shown())
    }
}
