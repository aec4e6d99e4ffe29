/*
 * Drives the whole firmware update through the UI with a headset connected. The path runs from the
 * drawer's device row to the device screen's Firmware button, then the Update button and its
 * confirmation dialog, and then the update screen until its message names how the run ended.
 * Before starting, each test edits the server's files to pick the outcome: a padded image for a
 * transfer long enough to watch, no image for a failed download, or an image the headset refuses.
 * ShadowAppStorage answers StorageManager's volume and space queries from the test machine's
 * temporary directory.
 */
package net.veldemex.nwm.mbh001

import android.content.DialogInterface
import android.os.storage.StorageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import net.veldemex.nwm.AppTestSupport.connectHeadset
import net.veldemex.nwm.AppTestSupport.serverData
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.stubs.server.NwmServerStub
import net.veldemex.nwm.util.parseVersion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStorageManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * The phone's storage service, which Robolectric leaves out: every app directory is on the
 * default volume, with the space its disk has free.
 */
@Implements(StorageManager::class)
class ShadowAppStorage : ShadowStorageManager() {
    /**
     * Every path maps to the default volume, so the uuid that the two space methods receive makes
     * no difference.
     */
    @Implementation
    fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    /**
     * Reports the free space of the JVM's temporary directory, whatever uuid is asked about.
     */
    @Implementation
    fun getAllocatableBytes(uuid: UUID): Long = File(System.getProperty("java.io.tmpdir")).usableSpace

    /**
     * The cache quota is the same free space, so both checks give one answer.
     */
    @Implementation
    fun getCacheQuotaBytes(uuid: UUID): Long = getAllocatableBytes(uuid)
}

/** The firmware check, and the update with its endings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppStorage::class])
class FirmwareTest {
    private lateinit var server: NwmServerStub
    private lateinit var activity: MainActivity
    private lateinit var headset: Mbh001Headset

    @After
    fun stop() {
        // headset is lateinit and set in openFirmwareScreen. A test that fails before connecting
        // would otherwise throw here and never reach server.stop.
        if (::headset.isInitialized) headset.goAway()
        server.stop()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun openDrawer() = activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)

    private fun drawerStatus(): String {
        // The status text is read with the drawer open.
        openDrawer()
        return text(R.id.drawer_mydevice_status)
    }

    /** Connected, the drawer's first device row, then the device screen's Firmware button. */
    private fun openFirmwareScreen(editServer: (Path) -> Unit = {}) {
        // editServer changes the server's data directory before the app first asks for the
        // firmware.
        server = startServer(editServer)
        connectHeadset().let { (connected, inReach) -> activity = connected; headset = inReach }
        // The device screen shows the notice from what it knows when it opens: the start-up
        // fetch of the latest version (from the server, in the background) has to be in.
        assertTrue(settle { activity.isFirmwareUpdateAvailable() })
        reopenFirmwareScreen()
    }

    private fun reopenFirmwareScreen() {
        openDrawer()
        activity.findViewById<View>(R.id.drawer_device1_button).performClick()
        // The device screen must show the update notice before Firmware is pressed, which proves
        // it saw the newer version.
        assertTrue(settle { activity.findViewById<View>(R.id.mbh001_device_firmware_update_notice)?.shown() == true })
        activity.findViewById<View>(R.id.mbh001_device_firmware_button).performClick()
        // The firmware screen counts as ready once its Update button shows, which comes only after
        // the version and battery checks have passed.
        assertTrue(settle { activity.findViewById<View>(R.id.mbh001firmware_update_button)?.shown() == true })
    }

    /** The Update button, then OK in the dialog: the update screen starts. */
    private fun startUpdate() {
        activity.findViewById<View>(R.id.mbh001firmware_update_button).performClick()
        // The confirmation dialog must be showing before its positive button is pressed.
        assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The update screen counts as open once its message view exists; its text is checked by
        // each test.
        assertTrue(settle { activity.findViewById<View>(R.id.mbh001firmwareupdate_message) != null })
    }

    /**
     * Waits for the update screen's final message with a limit of 30000, leaving room for the
     * download and the transfer.
     */
    private fun endsWith(message: Int) = settle(30000) { text(R.id.mbh001firmwareupdate_message) == activity.getString(message) }

    /** The server's image, 1.0.2, grown to [size] bytes. */
    private fun image(size: Int) = Files.readAllBytes(serverData.resolve("files/mbh001-1.0.2.bin")).copyOf(size)

    @Test
    fun checksTheFirmware() {
        openFirmwareScreen()
        // The headset reports 1.0.1 and the server offers 1.0.2, so an update is available.
        assertEquals(activity.getString(R.string.mbh001firmware_current_version, "1.0.1"), text(R.id.mbh001firmware_current_version))
        assertEquals(activity.getString(R.string.mbh001firmware_latest_version, "1.0.2"), text(R.id.mbh001firmware_latest_version))
        assertEquals(activity.getString(R.string.mbh001firmware_message_update_available), text(R.id.mbh001firmware_message))
        // The drawer marks the device with the update as well.
        assertEquals(activity.getString(R.string.drawer_fwupdate_available), drawerStatus())
    }

    @Test
    fun updatesTheFirmware() {
        // copyOf pads the server's image with zero bytes to 300,000, so the transfer lasts long
        // enough for the progress bar to be seen.
        openFirmwareScreen { Files.write(it.resolve("files/mbh001-1.0.2.bin"), image(300_000)) }
        startUpdate()
        // Kept across settle's polls, because the bar shows only during the transfer and may be
        // gone by the time the completed message appears.
        var progressShown = false
        assertTrue(settle(30000) {
            progressShown = progressShown || activity.findViewById<View>(R.id.mbh001firmwareupdate_progress).shown()
            text(R.id.mbh001firmwareupdate_message) == activity.getString(R.string.mbh001firmwareupdate_message_completed)
        })
        assertTrue(progressShown)
        // The headset itself now reports 1.0.2, while the activity's record of the version may
        // follow later, so that check waits.
        assertEquals("1.0.2", headset.firmwareVersion)
        assertTrue(settle { activity.getCurrentFirmwareVersion() == parseVersion("1.0.2") })
        // With the headset current, the drawer drops the update mark and shows plain connected.
        assertEquals(activity.getString(R.string.drawer_connected), drawerStatus())
    }

    @Test
    fun cancelDuringDownloadEndsAborted() {
        openFirmwareScreen()
        startUpdate()
        // Right after the dialog, with the default image, the screen is still downloading, so the
        // cancel lands before any transfer.
        assertEquals(activity.getString(R.string.mbh001firmwareupdate_message_downloading), text(R.id.mbh001firmwareupdate_message))
        activity.findViewById<View>(R.id.mbh001firmwareupdate_cancel_button).performClick()
        assertTrue(endsWith(R.string.mbh001firmwareupdate_message_aborted))
        assertEquals("1.0.1", headset.firmwareVersion)
    }

    @Test
    fun cancelDuringTransferEndsAbortedAndTheNextTryUpdates() {
        openFirmwareScreen { Files.write(it.resolve("files/mbh001-1.0.2.bin"), image(300_000)) }
        startUpdate()
        // The percentage shows once the transfer to the headset has begun, so the cancel comes in
        // mid-transfer.
        assertTrue(settle(30000) { activity.findViewById<View>(R.id.mbh001firmwareupdate_percentage).shown() })
        activity.findViewById<View>(R.id.mbh001firmwareupdate_cancel_button).performClick()
        assertTrue(endsWith(R.string.mbh001firmwareupdate_message_aborted))
        // An aborted transfer leaves the headset connected, which lets the second try go ahead
        // without connecting again.
        assertTrue(activity.isMbh001Connected())
        assertEquals("1.0.1", headset.firmwareVersion)

        // Again, without reconnecting.
        activity.findViewById<View>(R.id.mbh001firmwareupdate_home_button).performClick()
        // The headset still reports 1.0.1, so the notice and the Update button show again.
        reopenFirmwareScreen()
        startUpdate()
        assertTrue(endsWith(R.string.mbh001firmwareupdate_message_completed))
        assertEquals("1.0.2", headset.firmwareVersion)
        assertTrue(settle { activity.getCurrentFirmwareVersion() == parseVersion("1.0.2") })
    }

    @Test
    fun failedDownloadEndsWithItsMessage() {
        // With no image on the server, the download fails and the run ends with the download
        // error, not the general one.
        openFirmwareScreen { Files.delete(it.resolve("files/mbh001-1.0.2.bin")) }
        startUpdate()
        assertTrue(endsWith(R.string.mbh001firmwareupdate_message_download_error))
    }

    @Test
    fun lowBatteryEndsWithItsMessage() {
        openFirmwareScreen()
        // The level is lowered only after the firmware screen has offered the update, so it is the
        // update run itself that fails, with the general error message.
        headset.batteryLevel = 10
        startUpdate()
        assertTrue(endsWith(R.string.mbh001firmwareupdate_message_error))
        assertEquals("1.0.1", headset.firmwareVersion)
    }

    @Test
    fun imageTheHeadsetRefusesEndsWithTheErrorMessage() {
        // 4096 zero bytes download without trouble, but the headset refuses them, so its version
        // stays 1.0.1.
        openFirmwareScreen { Files.write(it.resolve("files/mbh001-1.0.2.bin"), ByteArray(4096)) }
        startUpdate()
        assertTrue(endsWith(R.string.mbh001firmwareupdate_message_error))
        assertEquals("1.0.1", headset.firmwareVersion)
    }
}
