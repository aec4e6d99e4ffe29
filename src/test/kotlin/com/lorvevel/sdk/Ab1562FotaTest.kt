package com.lorvevel.sdk

import com.lorvevel.sdk.api.ota.FotaInfo.FlashSizeEnum
import com.lorvevel.sdk.api.ota.FotaSettings
import com.lorvevel.sdk.api.ota.FotaSettings.FotaModeEnum
import com.lorvevel.sdk.api.ota.FotaSettings.FotaTargetEnum.Single
import com.lorvevel.sdk.api.ota.FotaSettings.FotaTypeEnum
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl
import com.lorvevel.sdk.api.utils.DeviceRole
import com.lorvevel.sdk.api.utils.FotaStatus
import com.lorvevel.sdk.api.utils.FotaStatus.STATUS_REBOOT
import com.lorvevel.sdk.api.utils.FotaStatus.STATUS_SUCCEED
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The AB1562 firmware update (AB1562FotaControl over LorvevelFotaMgrEx1562) against the headset stand-in. */
@RunWith(RobolectricTestRunner::class)
class Ab1562FotaTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The chip name "AB1562" is what makes the cast to AB1562FotaControl in connect() hold.
     */
    private val headset = Mbh001Headset("AA:BB:CC:DD:EE:02", "MBH001", "1.0.1").apply { setChipName("AB1562") }
    private val sdk = LorvevelSDK.getInst()
    private lateinit var control: AB1562FotaControl

    /** The statuses but STATUS_STARTED (posted to the main looper, which the test does not run). */
    private val statuses = LinkedBlockingQueue<FotaStatus>()
    private val progress = LinkedBlockingQueue<Int>()
    private val listener = object : LorvevelFOTAControl.LorvevelFOTAStatusListener {
        override fun onFotaStatusChanged(status: FotaStatus) {
            if (status != FotaStatus.STATUS_STARTED) statuses.put(status)
        }
        override fun onFotaProgressChanged(value: Int) = progress.put(value)
    }

    /**
     * Returns null after 20 s, so a missing status fails the assertion instead of hanging the
     * test.
     */
    private fun next() = statuses.poll(20, TimeUnit.SECONDS)

    /**
     * Drains what has arrived so far; each call sees only the values since the previous call.
     */
    private fun progressSoFar() = mutableListOf<Int>().also { progress.drainTo(it) }

    /** Connects over SPP as SdkTest does, reopening after reboots as the app sets it, and takes the FOTA control. */
    private fun connect() {
        assertTrue(sdk.connectOverSpp(headset))
        // Without the reopen flag the link would stay down after the reboots the update causes.
        sdk.getLorvevelDeviceConnector().setReopenFlag(true)
        control = sdk.getLorvevelFotaControl() as AB1562FotaControl
    }

    private fun fileSystemVersion() = control.requestROFSVersion(Single)?.version

    /**
     * A firmware image in FotaPackage/ and its file-system image in FileSystemImage/ beside it (where
     * the control looks), each 4800 bytes: ten chunks. Returns the firmware's path.
     */
    private fun images(version: String): String {
        // copyOf(4800) pads with zeros after the header and version line. Ten chunks per image
        // give ten progress steps of 5.
        fun write(dir: String, header: String) = File(folder.newFolder(dir), "mbh001.bin").apply {
            writeBytes("$header$version\n".toByteArray().copyOf(4800))
        }
        write("FileSystemImage", "MBH001 file system ")
        // Only the firmware path is passed to the control; the file-system image is found by its
        // folder beside it.
        return write("FotaPackage", "MBH001 firmware ").path
    }

    private fun settings(type: FotaTypeEnum, mode: FotaModeEnum, path: String) =
        FotaSettings(type, Single, path, path).apply { fotaMode = mode }

    @After
    fun end() {
        sdk.destroy()
        headset.goAway()
    }

    @Test
    fun typicalUpgradeUpdatesFirmwareThenFileSystem() {
        connect()
        val info = control.requestDFUInfo(Single)!!
        // "1.0.1" is the firmware version the headset was built with.
        assertEquals("1.0.1" to FlashSizeEnum.FLASH_2M, info.fwVersion to info.flashSize)

        // No mode set: the transfer runs in the foreground (Active).
        assertTrue(control.startDataTransfer(FotaSettings(FotaTypeEnum.Typical, Single, images("1.1.0"), null), listener))
        // The firmware image, the automatic reboot into it, then the file-system image.
        assertEquals(FotaStatus.STATUS_AUTO_REBOOT, next())
        assertEquals(FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM, next())
        assertEquals(STATUS_REBOOT, next())
        // SUCCEED comes only after the commit; the upgrade stops at REBOOT until then.
        control.applyNewFirmware(20)
        assertEquals(STATUS_SUCCEED, next())

        // Read after the reboot, so the version comes from the new image.
        assertEquals("1.1.0", control.requestDFUInfo(Single)!!.fwVersion)
        assertEquals("1.1.0", fileSystemVersion())
    }

    @Test
    fun theFileSystemVersionOfOneSideIsRead() {
        connect()
        // Before any info query, in the pair mode the control starts in.
        assertEquals("1.0.0", control.getRofsVersion(DeviceRole.MASTER)?.version)
    }

    @Test
    fun progressGivesTheFirmwareTheLowerHalfAndTheFileSystemTheUpperHalf() {
        connect()
        control.requestDFUInfo(Single)
        val path = images("1.1.0")

        // In background the typical upgrade ends with the firmware; the raw 50 is dropped and the
        // end of the transfer gives it.
        assertTrue(control.startDataTransfer(settings(FotaTypeEnum.Typical, FotaModeEnum.Adaptive, path), listener))
        assertEquals(STATUS_REBOOT, next())
        // Ten values, 5 through 50, one per firmware chunk.
        assertEquals((5..50 step 5).toList(), progressSoFar())
        control.applyNewFirmware(20)
        assertEquals(STATUS_SUCCEED, next())

        // The new firmware runs without its file system: the info says so (the version's first
        // field as 0), and the special upgrade sends the file system, from 50 to 100.
        assertEquals("0.1.0", control.requestDFUInfo(Single)!!.fwVersion)
        assertEquals(FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM, next())
        assertTrue(control.startDataTransfer(settings(FotaTypeEnum.SpecialUpgrade, FotaModeEnum.Adaptive, path), listener))
        assertEquals(STATUS_REBOOT, next())
        // Ten values, 55 through 100: the file system fills the upper half.
        assertEquals((55..100 step 5).toList(), progressSoFar())
        control.applyNewFirmware(20)
        assertEquals(STATUS_SUCCEED, next())
        assertEquals("1.1.0", fileSystemVersion())
    }

    @Test
    fun aCancelEndsOnlyTheTryItCancels() {
        connect()
        control.requestDFUInfo(Single)
        val settings = settings(FotaTypeEnum.Typical, FotaModeEnum.Adaptive, images("1.1.0"))

        assertTrue(control.startDataTransfer(settings, listener))
        assertTrue(control.stopDataTransfer())
        assertEquals(FotaStatus.USER_CANCELLED, next())
        // The next try, from its info query on.
        assertNotNull(control.requestDFUInfo(Single))
        assertTrue(control.startDataTransfer(settings, listener))
        assertEquals(STATUS_REBOOT, next())
    }
}
