/*
 * Forwards back presses to activity.goBackLayout; starts disabled until the startup coroutine
 * enables it.
 */
package net.veldemex.nwm

import androidx.activity.OnBackPressedCallback

class BackLayoutCallback(
    private val activity: MainActivity
) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        activity.goBackLayout()
    }
}
