/*
 * Maps each transport choice to an integer ID; fromInt reverses id and throws
 * IllegalArgumentException for any ID outside 0..3.
 */
package net.veldemex.nwm.mbh001

enum class Mbh001Protocol(val id: Int) {
    AUTO(0),
    SPP(1),
    GATT(2),
    RACE(3);

    companion object {
        fun fromInt(id: Int): Mbh001Protocol {
            return when (id) {
                0 -> AUTO
                1 -> SPP
                2 -> GATT
                3 -> RACE
                else -> throw IllegalArgumentException("Invalid ID value for Mbh001Protocol: $id")
            }
        }
    }
}
