package net.veldemex.nwm.mbh001

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.sqrt

/** The rules the sound and user EQ screens rest on: band indices, the 15-byte layout, the summed curve. */
class EqRulesTest {
    /**
     * Q index 22 is the default band shape: bandwidth 1/√2, as checked below.
     */
    private fun peak(freqIndex: Int, gainIndex: Int, qIndex: Int = 22) = EqParam(EqFilterType.Peak, freqIndex, gainIndex, qIndex)

    @Test
    fun indicesMapToValuesAndBack() {
        // Frequency indices 1..200 span 20 Hz to 20 kHz. Gain indices 1..121 span -6 to +6 dB in
        // 0.1 dB steps: 120 steps over 12 dB, with 61 at 0 dB.
        assertEquals(20.0, peak(1, 61).frequency(), 1e-9)
        assertEquals(20000.0, peak(200, 61).frequency(), 1e-6)
        assertEquals(-6.0, peak(100, 1).gain(), 1e-9)
        assertEquals(0.0, peak(100, 61).gain(), 1e-9)
        assertEquals(6.0, peak(100, 121).gain(), 1e-9)
        assertEquals(1 / sqrt(2.0), peak(100, 61, 22).bandWidth(), 1e-9)
        // A lower Q index gives a wider band: 14 gives √2, against 1/√2 at 22.
        assertEquals(sqrt(2.0), peak(100, 61, 14).bandWidth(), 1e-9)
        for (index in 1..200) assertEquals(index, EqParam.toFreqIndex(peak(index, 61).frequency()))
        for (index in 1..121) assertEquals(index, EqParam.toGainIndex(peak(100, index).gain()))
        // The graph hands on drags beyond its axis: they stay within the headset's range.
        assertEquals(121, EqParam.toGainIndex(9.0))
        assertEquals(1, EqParam.toFreqIndex(5.0))
    }

    @Test
    fun fifteenBytesParseToFiveBandsAndMatchPresets() {
        // Each band is three bytes: frequency, gain and Q index. Bytes above 127 go through toByte
        // and must read back unsigned, as the 146 below shows.
        val balanced = byteArrayOf(59, 61, 22, 94, 61, 22, 114, 61, 22, 146.toByte(), 61, 22, 181.toByte(), 61, 22)
        val eqInfo = EqInfo.parse(null, balanced)!!
        assertEquals(listOf(EqFilterType.LowShelf, EqFilterType.Peak, EqFilterType.Peak, EqFilterType.Peak, EqFilterType.HighShelf),
            eqInfo.eqParams.map { it.filterType })
        assertEquals(146, eqInfo.eqParams[3].freqIndex)
        assertEquals(EqInfo.EQ_BALANCED, eqInfo)
        assertNotEquals(EqInfo.EQ_MORE_BASS, eqInfo)
        val bass = ByteArray(15).also { EqInfo.EQ_MORE_BASS.toByteArray(it, 0) }
        // The name given to parse doesn't affect equality with a preset: "Mine" still equals
        // EQ_MORE_BASS.
        assertEquals(EqInfo.EQ_MORE_BASS, EqInfo.parse("Mine", bass))
        val back = ByteArray(15)
        eqInfo.toByteArray(back, 0)
        assertArrayEquals(balanced, back)
        // A band out of its range or a short layout gives nothing.
        assertNull(EqInfo.parse(null, balanced.copyOf().also { it[13] = 0 }))
        assertNull(EqInfo.parse(null, balanced.copyOf(14)))
    }

    @Test
    fun curveIsTheSumOfTheBands() {
        val flat = EqInfo.EQ_BALANCED
        for (frequency in listOf(20.0, 1000.0, 20000.0)) assertEquals(0.0, flat.calculateGain(frequency), 1e-6)
        // Two +4 dB peaks at the same centre add up to +8 dB there, beyond what one band can give.
        val twoPeaks = EqInfo(eqParams = arrayOf(
            EqParam(EqFilterType.LowShelf, 59, 61, 22), peak(100, 101), peak(100, 101), peak(146, 61),
            EqParam(EqFilterType.HighShelf, 181, 61, 22)))
        val centre = peak(100, 101).frequency()
        assertEquals(4.0, peak(100, 101).calculateGain(centre), 1e-6)
        assertEquals(8.0, twoPeaks.calculateGain(centre), 1e-6)
        val dynamic = EqInfo.EQ_DYNAMIC
        assertEquals(dynamic.eqParams.sumOf { it.calculateGain(3000.0) }, dynamic.calculateGain(3000.0), 1e-9)
    }
}
