/*
 * Checks the firmware screen's decisions one rule at a time, together with the parts beneath them.
 * Most tests open the screen with a server whose firmware/21.json sets the latest version and the
 * minimum app version. They then call the fragment's onFirmwareRevisionObtained and
 * onBatteryLevelObtained directly, in that order, as the headset would report them, and read the
 * message the screen shows. The progress test connects a headset and records every value the SDK's
 * FOTA listener reports, while the download test runs FirmwareDownloader alone against files
 * placed on the server.
 */
package net.veldemex.nwm.mbh001

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.navigation.Navigation
import com.lorvevel.sdk.LorvevelSDK
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl
import com.lorvevel.sdk.api.utils.FotaStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.veldemex.nwm.AppTestSupport.agreeBefore
import net.veldemex.nwm.AppTestSupport.connectHeadset
import net.veldemex.nwm.AppTestSupport.prefs
import net.veldemex.nwm.AppTestSupport.serverData
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.ui.Mbh001FirmwareFragment
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.stubs.server.NwmServerStub
import net.veldemex.nwm.util.FirmwareDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** The firmware rules: version and battery checks, progress mapping, download limit. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppStorage::class])
class FirmwareRulesTest {
    private lateinit var server: NwmServerStub
    private lateinit var activity: MainActivity
    /**
     * Nullable because only the progress test connects a headset; every other test opens the
     * firmware screen with none.
     */
    private var headset: Mbh001Headset? = null

    @After
    fun stop() {
        // The safe call skips tests that never connected; every test sets server, so it needs no
        // guard.
        headset?.goAway()
        server.stop()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The firmware screen with the server's [latest] firmware needing app [minApp]; no headset. */
    private fun firmwareScreen(latest: String, minApp: String): Mbh001FirmwareFragment {
        // Written before the activity starts, so the app's fetch of the latest firmware sees the
        // given version and minimum app version.
        server = startServer {
            Files.writeString(it.resolve("firmware/21.json"), """{"version":"$latest","download_url":"{server}/files/mbh001-1.0.2.bin",""" +
                """"i_min_app_version":null,"a_min_app_version":"$minApp","eula_text":null}""")
        }
        agreeBefore()
        // Records MBH001_BLACK as the last device type, so the app opens for this headset model
        // even though none connects.
        prefs().edit().putString("MainActivity_LastDeviceTypeID", "MBH001_BLACK").commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(settle { activity.findViewById<View>(R.id.drawer_layout).shown() })
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.mbh001FirmwareFragment)
        val latestText = activity.getString(R.string.mbh001firmware_latest_version, latest.split(".").take(3).joinToString("."))
        assertTrue(settle { activity.findViewById<TextView>(R.id.mbh001firmware_latest_version)?.text == latestText })
        // The fragment is found from one of its own views, so the tests can call its callbacks
        // directly.
        return FragmentManager.findFragment(activity.findViewById(R.id.mbh001firmware_message))
    }

    private fun showsMessage(message: String) = settle { text(R.id.mbh001firmware_message) == message }

    @Test
    fun versionsCompareWithoutTheirLastPart() {
        val screen = firmwareScreen("1.0.2.9", "1.0.0.9")
        screen.onFirmwareRevisionObtained("1.0.2")
        assertTrue(showsMessage(activity.getString(R.string.mbh001firmware_message_uptodate)))
        // App 1.0.0.0 counts as new enough for 1.0.0.9: the battery is checked next.
        screen.onFirmwareRevisionObtained("1.0.1")
        assertTrue(showsMessage(activity.getString(R.string.mbh001firmware_checking_battery)))
    }

    @Test
    fun olderAppIsAskedToUpdate() {
        val screen = firmwareScreen("1.0.2", "1.0.1")
        screen.onFirmwareRevisionObtained("1.0.1")
        // A minimum app version of 1.0.1 is above the running app, so the screen asks for an app
        // update naming 1.0.1 instead of offering the firmware.
        assertTrue(showsMessage(activity.getString(R.string.mbh001firmware_message_need_app_update, "1.0.1")))
        assertFalse(activity.findViewById<View>(R.id.mbh001firmware_update_button).shown())
    }

    @Test
    fun batteryDecidesWhetherTheUpdateIsOffered() {
        val screen = firmwareScreen("1.0.2", "1.0.0")
        screen.onFirmwareRevisionObtained("1.0.1")
        // 29 is one below the threshold of 30 that the low-battery message names.
        screen.onBatteryLevelObtained(29)
        assertTrue(showsMessage(activity.getString(R.string.mbh001firmware_battery_low, 30)))
        assertFalse(activity.findViewById<View>(R.id.mbh001firmware_update_button).shown())
        // 255 is not shown as a level; it gives the battery-error message instead.
        screen.onBatteryLevelObtained(255)
        assertTrue(showsMessage(activity.getString(R.string.mbh001firmware_battery_error)))
        // 30 itself passes, so the threshold is inclusive, and a later report replaces an earlier
        // refusal.
        screen.onBatteryLevelObtained(30)
        assertTrue(showsMessage(activity.getString(R.string.mbh001firmware_message_update_available)))
        assertTrue(activity.findViewById<View>(R.id.mbh001firmware_update_button).shown())
    }

    @Test
    fun progressHoldsBackOnePercentUntilTheTransferEnds() {
        server = startServer()
        connectHeadset().let { (connected, inReach) -> activity = connected; headset = inReach }
        val progress = CopyOnWriteArrayList<Int>()
        // Registered on the SDK instance before the update starts, so no progress value is missed;
        // the list is read here while the listener adds to it.
        LorvevelSDK.getInst().getLorvevelFotaControl().registerOTAStatusListener(object : LorvevelFOTAControl.LorvevelFOTAStatusListener {
            override fun onFotaStatusChanged(newStatus: FotaStatus) {}
            override fun onFotaProgressChanged(value: Int) { progress.add(value) }
        })
        assertTrue(activity.startMbh001FirmwareUpdate(serverData.resolve("files/mbh001-1.0.2.bin").toString()))
        // The final 100 arrives as a report of its own after the 99 for the last chunk, which
        // gives ten values for nine chunks.
        assertTrue(settle { progress.lastOrNull() == 100 })
        // 4118 bytes in chunks of 480: 11, 23, 34, 46, 58, 69, 81, 93 and 100 %, those above 50 less one.
        assertEquals(listOf(11, 23, 34, 46, 57, 68, 80, 92, 99, 100), progress)
    }

    @Test
    fun downloadStopsAtFiveMebibytes() {
        server = startServer {
            // Exactly 5 MiB is the largest file accepted; over.bin is one byte more.
            Files.write(it.resolve("files/full.bin"), ByteArray(5 * 1024 * 1024))
            Files.write(it.resolve("files/over.bin"), ByteArray(5 * 1024 * 1024 + 1))
        }
        val downloader = FirmwareDownloader(RuntimeEnvironment.getApplication())
        fun download(name: String): File? {
            // Wrapped in Result so that a callback with null, meaning a refused download, is told
            // apart from no callback yet.
            var result: Result<File?>? = null
            CoroutineScope(Dispatchers.Main).launch {
                downloader.download(URL("${server.url()}/files/$name")) { result = Result.success(it) }
            }
            assertTrue(settle { result != null })
            return result!!.getOrNull()
        }
        assertEquals(5L * 1024 * 1024, download("full.bin")?.length())
        // One byte past the limit gives no file at all rather than a cut-off one.
        assertNull(download("over.bin"))
    }
}
