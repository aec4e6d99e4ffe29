/*
 * Lists the filter kinds that an equalizer band can use.
 */
package net.veldemex.nwm.mbh001

/**********************************************************************************************************************
 * EqFilterType
*/
enum class EqFilterType {
    ByPass,
    Peak,
    LowShelf,
    HighShelf;
}
