/*
 * Pairs each charging color with an integer id and converts a raw id back into its color.
 */
package net.veldemex.nwm.mbh001

/**********************************************************************************************************************
 * ChargingColor
*/
enum class ChargingColor(val id: Int) {
    GREEN(0),
    BLUE(1),
    CYAN(2),
    MAGENTA(3),
    YELLOW(4),
    WHITE(5);

    companion object {
        /**
         * Unknown ids return null instead of throwing: 2 yields CYAN, while 6 or -1 yields null.
         */
        fun fromInt(id: Int): ChargingColor? {
            return when (id) {
                GREEN.id -> GREEN
                BLUE.id -> BLUE
                CYAN.id -> CYAN
                MAGENTA.id -> MAGENTA
                YELLOW.id -> YELLOW
                WHITE.id -> WHITE
                else -> null
            }
        }
    }
}
