/*
 * Preset alert showing btadapterdisableddialog_message with only an OK button, no title, under tag
 * BTAdapterDisabledDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class BTAdapterDisabledDialog : AlertDialogFragment("BTAdapterDisabledDialog") {

    init {

        title = null
        message = R.string.btadapterdisableddialog_message
        positiveButton = R.string.dialog_ok
        negativeButton = null
        neutralButton = null
    }
}
