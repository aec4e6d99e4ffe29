/*
 * Callback that receives each AlertDialogFragment event together with the tag of its dialog.
 */
package net.veldemex.nwm.dialog

interface AlertDialogListener {
    fun onAlertDialogEvent(dialogTag: String, eventType: AlertDialogFragment.EventType): Boolean
}
