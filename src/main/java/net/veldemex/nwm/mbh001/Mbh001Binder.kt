package net.veldemex.nwm.mbh001

import android.os.Binder

/**********************************************************************************************************************
 * Mbh001Binder
*/
class Mbh001Binder(
    val service: Mbh001Service,
) : Binder() {

}
