package net.veldemex.nwm.mbh001

import net.veldemex.nwm.util.ComplexNumber
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**********************************************************************************************************************
 * EqParam
 *
 * One equalizer band as the headset stores it: three index bytes [freqIndex, gainIndex, qIndex].
 * - freqIndex 1..200: log-spaced from 20 Hz (1) to 20 kHz (200), 199 equal steps over 3 decades.
 * - gainIndex 1..121: 0.1 dB per step, 61 = 0 dB, so 1..121 is -6.0..+6.0 dB.
 * - qIndex 1..42: Q = 1/sqrt(2) at 22, halved every 8 steps up (wider) and doubled every 8 steps
 *   down (narrower), so 1..42 is Q 4.36..0.125.
*/
data class EqParam(val filterType: EqFilterType, val freqIndex: Int, val gainIndex: Int, val qIndex: Int) {

    /**
     * Index ranges and step sizes of the three band bytes; parse, toByteArray and the converters
     * all keep to them.
     */
    companion object {
        private const val MIN_FREQ_INDEX = 1
        private const val MAX_FREQ_INDEX = 200
        private const val MIN_GAIN_INDEX = 1
        private const val MAX_GAIN_INDEX = 121
        private const val ZERO_GAIN_INDEX = 61
        private const val MIN_Q_INDEX = 1
        private const val MAX_Q_INDEX = 42
        /**
         * At this index bandWidth gives exactly DEFAULT_Q, since the exponent is zero.
         */
        private const val DEFAULT_Q_INDEX = 22
        private const val MIN_FREQUENCY = 20.0
        private const val MAX_FREQUENCY = 20000.0
        private const val GAIN_STEP = 0.1
        private const val DEFAULT_Q = 0.7071067811865476
        /**
         * Eight qIndex steps change Q by a factor of two, so index 30 gives 0.354 and 14 gives
         * 1.414.
         */
        private const val Q_INDEX_PER_OCTAVE = 8.0
        /**
         * Sample rate of the biquads that calculateGain evaluates.
         */
        private const val SAMPLE_RATE = 48000.0

        /**
         * Total order over all four fields, used by EqInfo.equals and hashCode.
         */
        val COMPARATOR: Comparator<EqParam> = compareBy<EqParam>(
            { it.filterType }, { it.freqIndex }, { it.gainIndex }, { it.qIndex })

        /**
         * Reads the three index bytes at offset. Returns null when data is too short or an index is
         * out of its range.
         */
        fun parse(type: EqFilterType, data: ByteArray, offset: Int): EqParam? {
            // All three bytes must be present before any is read.
            if (offset < 0 || data.size < offset + 3) return null
            // "and 0xff" reads the byte unsigned, so 0xC8 gives 200 rather than -56.
            val freqIndex = data[offset].toInt() and 0xff
            val gainIndex = data[offset + 1].toInt() and 0xff
            val qIndex = data[offset + 2].toInt() and 0xff
            // The constructor accepts any value, so the range check comes after building.
            val eqParam = EqParam(type, freqIndex, gainIndex, qIndex)
            return if (eqParam.isValid()) eqParam else null
        }

        /**
         * Nearest frequency index, clamped to 1..200.
         */
        fun toFreqIndex(frequency: Double): Int {
            // Example: 1000 Hz gives 1 + 199 * log10(50) / 3 = 113.70, which rounds to 114.
            val index = (MIN_FREQ_INDEX + (MAX_FREQ_INDEX - MIN_FREQ_INDEX) *
                    log10(frequency / MIN_FREQUENCY) / log10(MAX_FREQUENCY / MIN_FREQUENCY))
            // A negative frequency gives NaN, on which roundToInt throws. Zero gives -Infinity,
            // which rounds to Int.MIN_VALUE and is clamped to 1.
            return if (index.isNaN()) MIN_FREQ_INDEX else index.roundToInt().coerceIn(MIN_FREQ_INDEX, MAX_FREQ_INDEX)
        }

        /**
         * Nearest gain index, clamped to 1..121 (-6..+6 dB).
         */
        fun toGainIndex(gain: Double): Int =
            (ZERO_GAIN_INDEX + (gain / GAIN_STEP).roundToInt()).coerceIn(MIN_GAIN_INDEX, MAX_GAIN_INDEX)
    }

    /**
     * Used by both parse and toByteArray, so no out-of-range index is read in or written out.
     */
    private fun isValid(): Boolean =
        freqIndex in MIN_FREQ_INDEX..MAX_FREQ_INDEX && gainIndex in MIN_GAIN_INDEX..MAX_GAIN_INDEX &&
                qIndex in MIN_Q_INDEX..MAX_Q_INDEX

    /**
     * copy() of a data class whose four fields are all vals.
     */
    fun clone(): EqParam = copy()

    /**
     * Centre (peak) or corner (shelf) frequency in Hz.
     */
    fun frequency(): Double =
        MIN_FREQUENCY * (MAX_FREQUENCY / MIN_FREQUENCY).pow(
            (freqIndex - MIN_FREQ_INDEX).toDouble() / (MAX_FREQ_INDEX - MIN_FREQ_INDEX))

    /**
     * Gain in dB.
     */
    fun gain(): Double = (gainIndex - ZERO_GAIN_INDEX) * GAIN_STEP

    /**
     * The filter's Q.
     */
    fun bandWidth(): Double = DEFAULT_Q * 2.0.pow((DEFAULT_Q_INDEX - qIndex) / Q_INDEX_PER_OCTAVE)

    /**
     * This band's gain in dB at frequency: the magnitude of the peaking or shelving biquad (audio EQ
     * cookbook coefficients at SAMPLE_RATE) at z = e^(j*w). ByPass gives 0.
     */
    fun calculateGain(frequency: Double): Double {
        if (filterType == EqFilterType.ByPass) return 0.0
        // Amplitude A of the cookbook formulas: +6 dB gives 10^0.15 = 1.413, and 0 dB gives 1.
        val a = 10.0.pow(gain() / 40.0)
        // Angle of the band's own frequency, not of the frequency being evaluated.
        val w0 = 2.0 * PI * frequency() / SAMPLE_RATE
        val cosW0 = cos(w0)
        val alpha = sin(w0) / (2.0 * bandWidth())
        // Shared by both shelf formulas.
        val sqrtA2Alpha = 2.0 * sqrt(a) * alpha
        // [b0, b1, b2, a0, a1, a2]
        val c = when (filterType) {
            EqFilterType.Peak -> doubleArrayOf(
                1.0 + alpha * a, -2.0 * cosW0, 1.0 - alpha * a,
                1.0 + alpha / a, -2.0 * cosW0, 1.0 - alpha / a)
            // Every type that is not Peak or LowShelf takes the else branch, the high-shelf set.
            // ByPass has already returned above.
            EqFilterType.LowShelf -> doubleArrayOf(
                a * ((a + 1.0) - (a - 1.0) * cosW0 + sqrtA2Alpha),
                2.0 * a * ((a - 1.0) - (a + 1.0) * cosW0),
                a * ((a + 1.0) - (a - 1.0) * cosW0 - sqrtA2Alpha),
                (a + 1.0) + (a - 1.0) * cosW0 + sqrtA2Alpha,
                -2.0 * ((a - 1.0) + (a + 1.0) * cosW0),
                (a + 1.0) + (a - 1.0) * cosW0 - sqrtA2Alpha)
            else -> doubleArrayOf(
                a * ((a + 1.0) + (a - 1.0) * cosW0 + sqrtA2Alpha),
                -2.0 * a * ((a - 1.0) + (a + 1.0) * cosW0),
                a * ((a + 1.0) + (a - 1.0) * cosW0 - sqrtA2Alpha),
                (a + 1.0) - (a - 1.0) * cosW0 + sqrtA2Alpha,
                2.0 * ((a - 1.0) - (a + 1.0) * cosW0),
                (a + 1.0) - (a - 1.0) * cosW0 - sqrtA2Alpha)
        }
        // Angle of the frequency asked for, at which the response is evaluated.
        val w = 2.0 * PI * frequency / SAMPLE_RATE
        // z^-1 and z^-2 on the unit circle
        val z1 = ComplexNumber(cos(w), -sin(w))
        val z2 = ComplexNumber(cos(2.0 * w), -sin(2.0 * w))
        // a0 is left unnormalised, because the ratio of numerator to denominator cancels it.
        val numerator = ComplexNumber(c[0], 0.0).add(z1.multiple(c[1])).add(z2.multiple(c[2]))
        val denominator = ComplexNumber(c[3], 0.0).add(z1.multiple(c[4])).add(z2.multiple(c[5]))
        // For a Peak band asked at its own frequency(), this returns gain(), e.g. +2.5 dB. With
        // gain 0, numerator equals denominator and the result is 0 dB.
        return 20.0 * log10(numerator.divide(denominator).radius())
    }

    /**
     * Writes [freqIndex, gainIndex, qIndex] at offset. Returns false, writing nothing, when out has
     * no room or an index is out of its range.
     */
    fun toByteArray(out: ByteArray, offset: Int): Boolean {
        // Every check is made before any write, so a false result leaves out untouched.
        if (offset < 0 || out.size < offset + 3 || !isValid()) return false
        // 200 is stored as byte 0xC8, which parse reads back as 200.
        out[offset] = freqIndex.toByte()
        out[offset + 1] = gainIndex.toByte()
        out[offset + 2] = qIndex.toByte()
        return true
    }

    /**
     * Example: <EqParam:Peak,freq=114(1010Hz),gain=86(2.5dB),q=22(0.71)>.
     */
    override fun toString(): String =
        "<EqParam:$filterType,freq=$freqIndex(${frequency().roundToInt()}Hz),gain=$gainIndex(${"%.1f".format(gain())}dB),q=$qIndex(${"%.2f".format(bandWidth())})>"
}
