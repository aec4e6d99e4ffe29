/*
 * Preset alert showing btpermissiondeclineddialog_message with only an OK button, no title, under
 * tag BTPermissionDeclinedDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class BTPermissionDeclinedDialog : AlertDialogFragment("BTPermissionDeclinedDialog") {

    init {

        title = null
        message = R.string.btpermissiondeclineddialog_message
        positiveButton = R.string.dialog_ok
        negativeButton = null
        neutralButton = null
    }
}
