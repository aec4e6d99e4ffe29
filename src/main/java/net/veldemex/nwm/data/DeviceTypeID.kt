/*
 * Maps numeric device type codes to named constants, with isMbh001 grouping both colour variants.
 */
package net.veldemex.nwm.data

enum class DeviceTypeID(val id: Int) {
    NONE(0),
    MBH001_BLACK(21),
    MBH001_GRAY(22);

    val isMbh001: Boolean
        get() = this == MBH001_BLACK || this == MBH001_GRAY

    companion object {
        /**
         * Any code other than 21 or 22, including 0, gives NONE.
         */
        fun fromInt(value: Int): DeviceTypeID {
            return when (value) {
                21 -> MBH001_BLACK
                22 -> MBH001_GRAY
                else -> NONE
            }
        }
    }
}
