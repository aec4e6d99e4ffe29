/*
 * Confirmation alert showing deletedevice_message with OK and Cancel buttons, no title, under tag
 * DeleteDeviceDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class DeleteDeviceDialog : AlertDialogFragment("DeleteDeviceDialog") {

    init {

        title = null
        message = R.string.deletedevice_message
        positiveButton = R.string.dialog_ok
        negativeButton = R.string.dialog_cancel
        neutralButton = null
    }
}
