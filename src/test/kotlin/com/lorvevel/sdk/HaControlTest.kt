/*
 * Exercises the SDK's hearing-aid control over SPP against an Mbh001Headset. Each test connects,
 * calls LorvevelHaControl with the shared Answers listener, and reads replies in order. next gives
 * the raw code and message; nextContent also requires STATUS_SUCCESS and casts the content. Tests
 * set setDeviceType(1) first to get an earbud pair, and some use Mbh001HearingAid to push changes
 * or silence the partner. end destroys the singleton SDK so each test starts fresh.
 */
package com.lorvevel.sdk

import com.google.gson.Gson
import com.lorvevel.sdk.api.message.LorvevelAudiogramPoint
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo
import com.lorvevel.sdk.api.message.LorvevelHaCompensationInfo
import com.lorvevel.sdk.api.message.LorvevelHaSpecificModeSetting
import com.lorvevel.sdk.api.message.LorvevelHaUserEQSetting
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.stubs.headset.Mbh001HearingAid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HaControlTest {
    private val headset = Mbh001Headset("AA:BB:CC:DD:EE:02", "MBH001", "v1.0.1")
    private val sdk = LorvevelSDK.getInst()

    private val listener = Answers()

    private fun next() = listener.next()
    /**
     * For a generic T such as List<...>, the cast checks only the outer type. A wrong element type
     * fails later, when an element is used.
     */
    private inline fun <reified T> nextContent(): T = next().also { assertEquals(LorvevelStatusCode.STATUS_SUCCESS, it.first) }.second.getMsgContent() as T

    /** Connects over SPP and returns the hearing-aid control. */
    private fun connect(): LorvevelHaControl {
        assertTrue(sdk.connectOverSpp(headset))
        // A pair's partner is known once the TWS status, asked for after CONNECTED, is answered.
        for (i in 1..100) {
            if (headset.deviceType == 0 || sdk.isPartnerExisting()) break
            Thread.sleep(50)
        }
        return sdk.getLorvevelHaControl()
    }

    /** An audiogram at 250..8000 Hz, fog 30 dB everywhere (Gson sets the fog, as callers do). */
    private fun audiograms(left: List<Int>, right: List<Int>): LorvevelHaAudiogramInfo {
        val freqs = listOf(250, 500, 1000, 2000, 3000, 4000, 8000)
        fun points(levels: List<Int>) = freqs.zip(levels) { f, l -> mapOf("freq" to f, "level" to l) }
        // The map keys must match LorvevelHaAudiogramInfo's field names, or Gson leaves those
        // fields unset.
        return Gson().fromJson(Gson().toJson(mapOf("leftAudiogram" to points(left), "rightAudiogram" to points(right),
            "leftFog" to List(7) { 30.0 }, "rightFog" to List(7) { 30.0 })), LorvevelHaAudiogramInfo::class.java)
    }

    /**
     * Compares frequency and level only, so other point fields may differ.
     */
    private fun Array<LorvevelAudiogramPoint>.pairs() = map { it.freq to it.level }

    @After
    fun end() {
        sdk.destroy()
        headset.goAway()
    }

    @Test
    fun aSetIsReadBackByItsGet() {
        val control = connect()
        // Levels change, the volume pair left at -1 stays as it is.
        control.setVolumeLevelSetting(LorvevelHaVolumeLevelSetting().apply {
            setLevelIndex(2, 3)
            setLevelSyncSwitchOnOff(false)
            setVolumeSyncSwitchOnOff(true)
        }, listener)
        assertEquals(2, nextContent<LorvevelHaVolumeLevelSetting>().leftLevelIndex)
        control.getVolumeLevelSetting(listener)
        val read = nextContent<LorvevelHaVolumeLevelSetting>()
        // The volume indices read back as 8 and 8, the headset's own values.
        assertEquals(listOf(2, 3, 8, 8), listOf(read.leftLevelIndex, read.rightLevelIndex,
            read.leftVolumeIndex, read.rightVolumeIndex))
        assertEquals(false to true, read.levelSyncSwitchOnOff to read.volumeSyncSwitchOnOff)
    }

    @Test
    fun compensationIsCalculatedAndSavedOnAnEarbudPair() {
        headset.setDeviceType(1)
        val control = connect()
        // The partner must be known before the calculation, so that both ears are covered.
        assertTrue(sdk.isPartnerExisting())
        val audiograms = audiograms(listOf(20, 30, 40, 50, 60, 60, 70), listOf(10, 10, 20, 30, 40, 50, 50))
        control.calculateHearingAidCompensation(audiograms, listener)
        val compensation = nextContent<LorvevelHaCompensationInfo>()
        control.saveHearingAidCompensation(compensation, listener)
        // The save answers with the same compensation it was given.
        assertEquals(compensation, nextContent<LorvevelHaCompensationInfo>())

        // Each ear keeps its own audiogram: the agent (left) and, through the relay, its partner.
        control.getAudiogramInfo(listener)
        val saved = nextContent<LorvevelHaAudiogramInfo>()
        assertEquals(audiograms.leftAudiogram.pairs(), saved.leftAudiogram.pairs())
        assertEquals(audiograms.rightAudiogram.pairs(), saved.rightAudiogram.pairs())
        control.getHaUserEQSetting(listener)
        // The left user EQ read back equals the one the calculation produced.
        assertEquals(compensation.userEQ.leftBand.bands, nextContent<LorvevelHaUserEQSetting>().leftBand.bands)
    }

    @Test
    fun allModesAreReadWithoutAVolumeReadBefore() {
        val control = connect()
        // 255: every mode, as many as the device counts.
        control.getSpecificModeSetting(255, listener)
        // Four modes come back, indexed 0 to 3.
        assertEquals(listOf(0, 1, 2, 3), nextContent<List<LorvevelHaSpecificModeSetting>>().map { it.index })
    }

    @Test
    fun aDevicePushReachesTheGlobalListeners() {
        val control = connect()
        control.registerGlobalListener(listener)
        // The change starts on the device, not through the control. Only the global listener
        // registered above can hear it.
        Mbh001HearingAid.of(headset).switchHearThrough(1)

        val (code, msg) = next()
        assertEquals(LorvevelStatusCode.STATUS_SUCCESS, code)
        assertEquals(LorvevelMessageID.HEAR_THROUGH_SWITCH to 1, msg.getMsgID() to msg.getMsgContent())
    }

    @Test
    fun aMissingReplyTimesOutAndTheNextFlowRuns() {
        headset.setDeviceType(1)
        val control = connect()
        Mbh001HearingAid.of(headset).setPartnerAnswering(false)
        control.getAudiogramInfo(listener)
        control.getWnrOnOff(listener)

        // The timeout is answered 5 s on, well before the queued flow that runs after it.
        assertEquals(LorvevelStatusCode.STATUS_TIMEOUT, next().first)
        // The WNR read queued behind the timed-out flow still succeeds and reads 0.
        assertEquals(0, nextContent<Int>())
    }

    @Test
    fun aRefusedSetFailsAndChangesNothing() {
        val control = connect()
        headset.setRefusingChanges(true)
        control.setWnrOnOff(1, listener)
        assertEquals(LorvevelStatusCode.STATUS_FAIL, next().first)
        control.getWnrOnOff(listener)
        // After the refused set, WNR still reads 0.
        assertEquals(0, nextContent<Int>())
    }

    @Test
    fun compensationMathsOfTwoAudiograms() {
        val control = connect()
        control.calculateHearingAidCompensation(audiograms(listOf(20, 30, 40, 50, 60, 80, 90), listOf(10, 10, 20, 20, 30, 20, 10)), listener)
        val result = nextContent<LorvevelHaCompensationInfo>()

        // Mean levels 52.9 and 17.1 dB: grades moderate (2) and normal (0).
        assertEquals(2 to 0, result.leftIndex to result.rightIndex)
        // Half the hearing level, at most the fog (30 dB), at each point; straight between
        // points, flat beyond them, at every 250 Hz band.
        val left = result.userEQ.leftBand.bands
        // The bands are keyed by frequency in Hz, 0 to 12250 in steps of 250, which makes 50
        // bands. At 750 Hz the left band lies halfway between 15 (500 Hz) and 20 (1000 Hz), giving
        // 17.5, which rounds to 18. From 3000 Hz the halves 30, 40 and 45 are capped at 30, and 0
        // Hz takes the 250 Hz value of 10.
        assertEquals(listOf(10, 10, 18, 20, 25, 30, 30, 30, 30), listOf(0, 250, 750, 1000, 2000, 3000, 4000, 6000, 12250).map { left[it] })
        val right = result.userEQ.rightBand.bands
        // Right: 750 Hz is halfway between 5 and 10, giving 7.5, which rounds to 8. 4000 Hz is
        // 20/2 = 10, and 8000 Hz is 10/2 = 5.
        assertEquals(listOf(5, 5, 8, 10, 15, 10, 5), listOf(250, 500, 750, 1000, 3000, 4000, 8000).map { right[it] })
        assertEquals(50, left.size)
    }
}
