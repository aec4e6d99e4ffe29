/*
 * Pairs each auto power-off setting with an integer id and maps a raw id back to its setting.
 */
package net.veldemex.nwm.mbh001

/**********************************************************************************************************************
 * AutoPowerOffTime
*/
enum class AutoPowerOffTime(val id: Int) {
    MIN5(0),
    MIN10(1),
    MIN30(2),
    MIN60(3),
    NONE(4);

    companion object {
        /**
         * Ids outside 0 to 4 give null: 3 yields MIN60, while 7 yields null.
         */
        fun fromInt(id: Int): AutoPowerOffTime? {
            return when (id) {
                MIN5.id -> MIN5
                MIN10.id -> MIN10
                MIN30.id -> MIN30
                MIN60.id -> MIN60
                NONE.id -> NONE
                else -> null
            }
        }
    }
}
