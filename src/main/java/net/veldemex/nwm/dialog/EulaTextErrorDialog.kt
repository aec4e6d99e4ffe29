/*
 * Alert showing eulatexterror_message with Retry and Cancel buttons, no title, under tag
 * EulaTextErrorDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class EulaTextErrorDialog : AlertDialogFragment("EulaTextErrorDialog") {

    init {

        title = null
        message = R.string.eulatexterror_message
        positiveButton = R.string.dialog_retry
        negativeButton = R.string.dialog_cancel
        neutralButton = null
    }
}
