/*
 * Preset alert showing nobtdialog_message with only an OK button, no title, under tag
 * NoBluetoothDialog.
 */
package net.veldemex.nwm.dialog

import net.veldemex.nwm.R

class NoBluetoothDialog : AlertDialogFragment("NoBluetoothDialog") {
    init {
        title = null
        message = R.string.nobtdialog_message
        positiveButton = R.string.dialog_ok
        negativeButton = null
        neutralButton = null
    }
}
