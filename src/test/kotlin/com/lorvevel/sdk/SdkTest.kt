package com.lorvevel.sdk

import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo
import com.lorvevel.sdk.api.message.LorvevelCmdSettings
import com.lorvevel.sdk.api.utils.ChipType
import com.lorvevel.sdk.api.utils.DeviceType
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import net.veldemex.nwm.mbh001.RaceRequest
import net.veldemex.nwm.mbh001.RaceResponse
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val headset = Mbh001Headset("AA:BB:CC:DD:EE:01", "MBH001", "v1.0.1")
    private val sdk = LorvevelSDK.getInst()

    private val listener = Answers()

    private fun next() = listener.next()

    private fun connect() = sdk.connectOverSpp(headset)

    @After
    fun end() {
        sdk.destroy()
        headset.goAway()
    }

    @Test
    fun connectsAndServesTheAppsRequests() {
        headset.batteryLevel = 63
        assertTrue(connect())
        // CONNECTED comes after the chip-name and device-type queries, which set these.
        assertEquals(ChipType.AB158x, sdk.getChipType())
        assertEquals(DeviceType.HEADSET, sdk.getDeviceType())

        val control = sdk.getLorvevelDeviceControl()
        control.getBatteryInfo(listener)
        control.getDeviceInfo(listener)
        control.setDeviceName("Renamed", listener)
        // A raw command built outside the SDK goes through the same queue as the typed requests.
        control.sendCustomCommand(RaceRequest(RaceRequest.Type.GetBatteryLevel).toCommand(), listener)

        // Answers arrive in the order the four requests were queued.
        assertEquals(63, (next().second.getMsgContent() as LorvevelBatteryInfo).masterLevel)
        val info = next().second.getMsgContent() as LinkedList<*>
        assertEquals("v1.0.1", (info[0] as LorvevelDevice).getFirmwareVer())
        val named = next()
        assertEquals(LorvevelStatusCode.STATUS_SUCCESS to "Renamed", named.first to named.second.getMsgContent())
        // The rename reached the headset itself, not only the reply.
        assertEquals("Renamed", headset.name)
        assertEquals(63, RaceResponse.parse(next().second)!!.batteryLevel)
    }

    @Test
    fun eachFlowIsAnsweredOnce() {
        assertTrue(connect())
        val control = sdk.getLorvevelDeviceControl()
        val battery = RaceRequest(RaceRequest.Type.GetBatteryLevel).toCommand().command
        // Sent as a command that wants no reply: the headset stays silent and the flow times out.
        control.sendCustomCommand(LorvevelCmdSettings().apply {
            // Only byte 1 of the copy changes; battery is reused unaltered below.
            command = battery.copyOf().also { it[1] = 0x5C }
            respType = 0x5B
        }, listener)
        // The next flow still runs: the same command twice in one frame, so the headset answers
        // twice, and the flow (the last one queued) takes one of them.
        control.sendCustomCommand(LorvevelCmdSettings().apply {
            // Two whole frames in one command.
            command = battery + battery
            respType = 0x5B
        }, listener)

        // Each answer comes on a thread of its own, so the two may arrive in either order.
        assertEquals(setOf(LorvevelStatusCode.STATUS_TIMEOUT, LorvevelStatusCode.STATUS_SUCCESS), setOf(next().first, next().first))
        // No third answer within 500 ms, so the headset's second reply reaches no listener.
        assertNull(listener.poll(500))
    }

    @Test
    fun aSpeakerIsKnownByItsDeviceType() {
        // Device type 2 reads back as SPEAKER.
        headset.setDeviceType(2)
        assertTrue(connect())
        assertEquals(DeviceType.SPEAKER, sdk.getDeviceType())
    }

    @Test
    fun aCommitThatCannotStartIsNotReportedAsStarted() {
        assertTrue(connect())
        val fota = sdk.getLorvevelFotaControl()
        // A destroyed control takes no more jobs: the commit is refused.
        fota.destroy()
        // The refusal comes back as false, with no STARTED status.
        assertFalse(fota.applyNewFirmware(20))
    }
}
