/*
 * Preset alert with the apperror_message resource and only an OK button, under tag AppErrorDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class AppErrorDialog : AlertDialogFragment("AppErrorDialog") {

    init {

        title = null
        message = R.string.apperror_message
        positiveButton = R.string.dialog_ok
        negativeButton = null
        neutralButton = null
    }
}
