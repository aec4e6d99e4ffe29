/*
 * Holds a five-band equalizer setting with an optional name, along with preset settings. It can
 * parse a setting from a 15-byte block of three bytes per band, write one back to such a block,
 * and compute the combined gain curve. Parsed and preset settings put LowShelf first and HighShelf
 * last, with Peak bands between them, and the constructor refuses any band count other than five.
 * Equality and hashing look only at the bands, sorted, so neither the name nor the band order
 * matters.
 */
package net.veldemex.nwm.mbh001

/**********************************************************************************************************************
 * EqInfo
*/
data class EqInfo(val name: String? = null, val eqParams: Array<EqParam>) {

    companion object {
        /**
         * The unnamed default has the same bands as EQ_BALANCED, so the two compare equal under
         * equals despite the different name.
         */
        val EQ_DEFAULT: EqInfo = EqInfo(
                eqParams = arrayOf(
                    EqParam(EqFilterType.LowShelf,  59,  61, 22),
                    EqParam(EqFilterType.Peak,      94,  61, 22),
                    EqParam(EqFilterType.Peak,     114,  61, 22),
                    EqParam(EqFilterType.Peak,     146,  61, 22),
                    EqParam(EqFilterType.HighShelf,181,  61, 22),
                ))

        val EQ_BALANCED: EqInfo = EqInfo(
                name = "Balanced",
                eqParams = arrayOf(
                    EqParam(EqFilterType.LowShelf,  59,  61, 22),
                    EqParam(EqFilterType.Peak,      94,  61, 22),
                    EqParam(EqFilterType.Peak,     114,  61, 22),
                    EqParam(EqFilterType.Peak,     146,  61, 22),
                    EqParam(EqFilterType.HighShelf,181,  61, 22),
                ))

        val EQ_MORE_BASS: EqInfo = EqInfo(
                name = "More bass",
                eqParams = arrayOf(
                    EqParam(EqFilterType.LowShelf,  56,  91, 24),
                    EqParam(EqFilterType.Peak,      56,  76, 27),
                    EqParam(EqFilterType.Peak,     114,  61, 22),
                    EqParam(EqFilterType.Peak,     181,  81, 12),
                    EqParam(EqFilterType.HighShelf, 81,  31, 22),
                ))

        val EQ_MORE_TREBLE: EqInfo = EqInfo(
                name = "More treble",
                eqParams = arrayOf(
                    EqParam(EqFilterType.LowShelf,  59,  46, 18),
                    EqParam(EqFilterType.Peak,      43,  41, 29),
                    EqParam(EqFilterType.Peak,     114,  61, 22),
                    EqParam(EqFilterType.Peak,     146,  61, 22),
                    EqParam(EqFilterType.HighShelf,126,  76, 21),
                ))

        val EQ_CLEAR_VOICE: EqInfo = EqInfo(
                name = "Clear voice",
                eqParams = arrayOf(
                    EqParam(EqFilterType.LowShelf,  52,  11, 21),
                    EqParam(EqFilterType.Peak,     104,  90, 11),
                    EqParam(EqFilterType.Peak,     126,  65, 23),
                    EqParam(EqFilterType.Peak,      44,  48, 22),
                    EqParam(EqFilterType.HighShelf,181,  61, 22),
                ))

        val EQ_DYNAMIC: EqInfo = EqInfo(
                name = "Dynamic",
                eqParams = arrayOf(
                    EqParam(EqFilterType.LowShelf, 152,  21, 22),
                    EqParam(EqFilterType.Peak,      44, 111, 15),
                    EqParam(EqFilterType.Peak,     128,  72, 23),
                    EqParam(EqFilterType.Peak,     146,  61, 22),
                    EqParam(EqFilterType.HighShelf,174,  71, 24),
                ))

        /**
         * Reads band i from data at offset i*3, so bytes 0 to 14 are consumed, and the filter type
         * comes from the band's position, not from the bytes. Returns null as soon as any band
         * fails to parse, discarding the bands read so far.
         */
        fun parse(
            name: String? = null,
            data: ByteArray,
        ): EqInfo? {
            val list = ArrayList<EqParam>()
            for (i in 0 until 5) {
                val type = when (i) {
                    0 -> EqFilterType.LowShelf
                    4 -> EqFilterType.HighShelf
                    else -> EqFilterType.Peak
                }
                val eqParam = EqParam.parse(type, data, i * 3)
                if (eqParam == null) {
                    return null
                }
                list.add(eqParam)
            }
            return EqInfo(name, list.toTypedArray())
        }
    }

    init {
        // Every method below indexes eqParams 0 to 4 directly, so this check keeps those accesses
        // in range.
        if (eqParams.size != 5) {
            throw IllegalArgumentException("eqParams must have 5 objects but ${eqParams.size}.")
        }
    }

    /**
     * Adds each band's gain at the given frequency, giving the response of all five bands
     * together; the sum starts from 0.0.
     */
    fun calculateGain(frequency: Double): Double {
        var result = 0.0
        eqParams.forEach {
            result += it.calculateGain(frequency)
        }
        return result
    }

    /**
     * Writes the five bands at startIndex, +3, +6, +9 and +12; the && chain stops at the first
     * band that returns false, so earlier bands are already written into outputArray.
     */
    fun toByteArray(outputArray: ByteArray, startIndex: Int): Boolean {
        return eqParams[0].toByteArray(outputArray, startIndex) &&
               eqParams[1].toByteArray(outputArray, startIndex + 3) &&
               eqParams[2].toByteArray(outputArray, startIndex + 6) &&
               eqParams[3].toByteArray(outputArray, startIndex + 9) &&
               eqParams[4].toByteArray(outputArray, startIndex + 12)
    }

    /**
     * Hashes a sorted copy so that it agrees with equals, which also ignores the name and the band
     * order; eqParams itself is not reordered.
     */
    override fun hashCode(): Int = eqParams.sortedArrayWith(EqParam.COMPARATOR).contentHashCode()

    override fun equals(other: Any?): Boolean =
         other is EqInfo &&
         other.eqParams.sortedArrayWith(EqParam.COMPARATOR).contentEquals(
            this.eqParams.sortedArrayWith(EqParam.COMPARATOR)
        )

    /**
     * Builds a new array from each band's clone(), so the copy does not share its array with this
     * object; the name is passed over as is.
     */
    fun clone(): EqInfo {
        return EqInfo(
            name,
            arrayOf(
                eqParams[0].clone(),
                eqParams[1].clone(),
                eqParams[2].clone(),
                eqParams[3].clone(),
                eqParams[4].clone(),
            ))
    }

    override fun toString(): String {
        // A null name prints as (null).
        val name = name ?: "(null)"
        return "<EqInfo:name=$name,[0]=${eqParams[0]},[1]=${eqParams[1]},[2]=${eqParams[2]},[3]=${eqParams[3]},[4]=${eqParams[4]}>"
    }
}
