/*
 * Preset alert showing btpermissionrationaledialog_message with only an OK button, no title, under
 * tag BTPermissionRationaleDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class BTPermissionRationaleDialog : AlertDialogFragment("BTPermissionRationaleDialog") {

    init {

        title = null
        message = R.string.btpermissionrationaledialog_message
        positiveButton = R.string.dialog_ok
        negativeButton = null
        neutralButton = null
    }
}
