/*
 * Alert showing eulaversionerror_message with Retry and Cancel buttons, no title, under tag
 * EulaVersionErrorDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class EulaVersionErrorDialog : AlertDialogFragment("EulaVersionErrorDialog") {

    init {

        title = null
        message = R.string.eulaversionerror_message
        positiveButton = R.string.dialog_retry
        negativeButton = R.string.dialog_cancel
        neutralButton = null
    }
}
