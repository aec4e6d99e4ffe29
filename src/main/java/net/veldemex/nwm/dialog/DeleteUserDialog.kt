/*
 * Confirmation alert showing deleteuser_message with OK and Cancel buttons, no title, under tag
 * DeleteUserDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class DeleteUserDialog : AlertDialogFragment("DeleteUserDialog") {

    init {

        title = null
        message = R.string.deleteuser_message
        positiveButton = R.string.dialog_ok
        negativeButton = R.string.dialog_cancel
        neutralButton = null
    }
}
