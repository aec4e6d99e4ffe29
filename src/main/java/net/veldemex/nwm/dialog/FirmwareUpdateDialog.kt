/*
 * Confirmation alert showing firmwareupdate_message with OK and Cancel buttons, no title, under
 * tag FirmwareUpdateDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class FirmwareUpdateDialog : AlertDialogFragment("FirmwareUpdateDialog") {

    init {

        title = null
        message = R.string.firmwareupdate_message
        positiveButton = R.string.dialog_ok
        negativeButton = R.string.dialog_cancel
        neutralButton = null
    }

}
