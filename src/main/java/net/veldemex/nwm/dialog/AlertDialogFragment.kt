/*
 * Base class for simple alert dialogs: subclasses fill the protected title, message and button
 * fields in their init blocks, and onCreateDialog turns those fields into an AlertDialog. Each
 * part can be given as a string resource id or as literal text. The fields are written to the
 * instance state under keys prefixed with the dialog tag and read back before the dialog is built,
 * so a recreated dialog shows the same content. Button clicks, cancel and dismiss are passed with
 * the tag to the host activity when it implements AlertDialogListener, so one activity can tell
 * its dialogs apart by tag.
 */
package net.veldemex.nwm.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import net.veldemex.nwm.MainActivity

/**
 * dialogTag is used three ways: as the fragment manager tag in show, as part of every saved-state
 * key, and as the id passed to the listener.
 */
open class AlertDialogFragment constructor(private val dialogTag: String) : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * Null when the host does not implement AlertDialogListener; every event is then dropped.
     */
    private var listener: AlertDialogListener? = null

    protected lateinit var mainActivity: MainActivity

    /**
     * Each pair holds a resource id and a literal text for the same part, and null leaves that
     * part unset. If both are set, the text wins (see onCreateDialog).
     */
    protected var title: Int? = null
    protected var titleText: String? = null
    protected var message: Int? = null
    protected var messageText: String? = null
    protected var positiveButton: Int? = null
    protected var positiveButtonText: String? = null
    protected var negativeButton: Int? = null
    protected var negativeButtonText: String? = null
    protected var neutralButton: Int? = null
    protected var neutralButtonText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be MainActivity, because any other context makes this cast throw. The
        // activity is later the builder's context.
        mainActivity = context as MainActivity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The safe cast gives null instead of throwing when the host is not a listener.
        listener = context as? AlertDialogListener
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // This runs only on recreation. Each field is reset from the bundle, and a missing key
        // resets it to null. containsKey is checked because getInt returns 0 for an absent key,
        // which could not be told apart from a stored value.
        savedInstanceState?.let {
            val keyPrefix = KEY_PREFIX + dialogTag

            title = if (savedInstanceState.containsKey(keyPrefix + KEY_TITLE))
                savedInstanceState.getInt(keyPrefix + KEY_TITLE)
            else null
            titleText = if (savedInstanceState.containsKey(keyPrefix + KEY_TITLE_TEXT))
                savedInstanceState.getString(keyPrefix + KEY_TITLE_TEXT)
            else null
            message = if (savedInstanceState.containsKey(keyPrefix + KEY_MESSAGE))
                savedInstanceState.getInt(keyPrefix + KEY_MESSAGE)
            else null
            messageText = if (savedInstanceState.containsKey(keyPrefix + KEY_MESSAGE_TEXT))
                savedInstanceState.getString(keyPrefix + KEY_MESSAGE_TEXT)
            else null
            positiveButton = if (savedInstanceState.containsKey(keyPrefix + KEY_POSITIVE_BUTTON))
                savedInstanceState.getInt(keyPrefix + KEY_POSITIVE_BUTTON)
            else null
            positiveButtonText =
                if (savedInstanceState.containsKey(keyPrefix + KEY_POSITIVE_BUTTON_TEXT))
                    savedInstanceState.getString(keyPrefix + KEY_POSITIVE_BUTTON_TEXT)
                else null
            negativeButton = if (savedInstanceState.containsKey(keyPrefix + KEY_NEGATIVE_BUTTON))
                savedInstanceState.getInt(keyPrefix + KEY_NEGATIVE_BUTTON)
            else null
            negativeButtonText =
                if (savedInstanceState.containsKey(keyPrefix + KEY_NEGATIVE_BUTTON_TEXT))
                    savedInstanceState.getString(keyPrefix + KEY_NEGATIVE_BUTTON_TEXT)
                else null
            neutralButton = if (savedInstanceState.containsKey(keyPrefix + KEY_NEUTRAL_BUTTON))
                savedInstanceState.getInt(keyPrefix + KEY_NEUTRAL_BUTTON)
            else null
            neutralButtonText = if (savedInstanceState.containsKey(keyPrefix + KEY_NEUTRAL_BUTTON_TEXT))
                savedInstanceState.getString(keyPrefix + KEY_NEUTRAL_BUTTON_TEXT)
            else null
        }

        val builder = AlertDialog.Builder(mainActivity)

        // For each part the resource setter runs before the text setter, so a later text call
        // replaces the resource. For example, title = R.string.x together with titleText = "Hi"
        // shows "Hi". The buttons send their clicks to onClick through this.
        title?.let {
            builder.setTitle(it)
        }
        titleText?.let {
            builder.setTitle(it)
        }
        message?.let {
            builder.setMessage(it)
        }
        messageText?.let {
            builder.setMessage(it)
        }
        positiveButton?.let {
            builder.setPositiveButton(it, this)
        }
        positiveButtonText?.let {
            builder.setPositiveButton(it, this)
        }
        negativeButton?.let {
            builder.setNegativeButton(it, this)
        }
        negativeButtonText?.let {
            builder.setNegativeButton(it, this)
        }
        neutralButton?.let {
            builder.setNeutralButton(it, this)
        }
        neutralButtonText?.let {
            builder.setNeutralButton(it, this)
        }

        return builder.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Keys are KEY_PREFIX + dialogTag + suffix; for example, AppErrorDialog's message goes
        // under dialog_AppErrorDialog_message. A null field has its key removed, so onCreateDialog
        // restores it as null.
        val keyPrefix = KEY_PREFIX + dialogTag

        //store dialog contents; they are read back in onCreateDialog
        if (title == null) outState.remove(keyPrefix + KEY_TITLE) else outState.putInt(keyPrefix + KEY_TITLE, title!!)
        if (titleText == null) outState.remove(keyPrefix + KEY_TITLE_TEXT) else outState.putString(keyPrefix + KEY_TITLE_TEXT, titleText!!)
        if (message == null) outState.remove(keyPrefix + KEY_MESSAGE) else outState.putInt(keyPrefix + KEY_MESSAGE, message!!)
        if (messageText == null) outState.remove(keyPrefix + KEY_MESSAGE_TEXT) else outState.putString(keyPrefix + KEY_MESSAGE_TEXT, messageText!!)
        if (positiveButton == null) outState.remove(keyPrefix + KEY_POSITIVE_BUTTON) else outState.putInt(keyPrefix + KEY_POSITIVE_BUTTON, positiveButton!!)
        if (positiveButtonText == null) outState.remove(keyPrefix + KEY_POSITIVE_BUTTON_TEXT) else outState.putString(keyPrefix + KEY_POSITIVE_BUTTON_TEXT, positiveButtonText!!)
        if (negativeButton == null) outState.remove(keyPrefix + KEY_NEGATIVE_BUTTON) else outState.putInt(keyPrefix + KEY_NEGATIVE_BUTTON, negativeButton!!)
        if (negativeButtonText == null) outState.remove(keyPrefix + KEY_NEGATIVE_BUTTON_TEXT) else outState.putString(keyPrefix + KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText!!)
        if (neutralButton == null) outState.remove(keyPrefix + KEY_NEUTRAL_BUTTON) else outState.putInt(keyPrefix + KEY_NEUTRAL_BUTTON, neutralButton!!)
        if (neutralButtonText == null) outState.remove(keyPrefix + KEY_NEUTRAL_BUTTON_TEXT) else outState.putString(keyPrefix + KEY_NEUTRAL_BUTTON_TEXT, neutralButtonText!!)

    }

    /**
     * Maps the pressed button to an EventType and ignores any other which value. The listener's
     * Boolean result is not read. The AlertDialog dismisses itself after a button click, so a
     * Dismissed event follows.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                listener?.onAlertDialogEvent(dialogTag, EventType.PositiveButtonClicked)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                listener?.onAlertDialogEvent(dialogTag, EventType.NegativeButtonClicked)
            }
            DialogInterface.BUTTON_NEUTRAL -> {
                listener?.onAlertDialogEvent(dialogTag, EventType.NeutralButtonClicked)
            }
        }
    }


    override fun onDismiss(dialog: DialogInterface) {
        // The listener is told before the superclass handles the dismissal.
        listener?.onAlertDialogEvent(dialogTag, EventType.Dismissed)

        super.onDismiss(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        // A cancelled dialog is also dismissed, so the listener receives Canceled and then
        // Dismissed.
        listener?.onAlertDialogEvent(dialogTag, EventType.Canceled)

        super.onCancel(dialog)
    }


    /**
     * Shows the dialog under its dialogTag.
     */
    fun show(activity: MainActivity) {
        // Using dialogTag as the fragment tag lets the fragment manager find this dialog by the
        // same name the listener receives.
        this.show(activity.supportFragmentManager, dialogTag)
    }


    /**
     * Events passed to AlertDialogListener together with the dialog tag.
     */
    enum class EventType {

        PositiveButtonClicked,
        NegativeButtonClicked,
        NeutralButtonClicked,
        Canceled,
        Dismissed
    }


    companion object {

        /**
         * Suffixes are appended to KEY_PREFIX plus dialogTag, so dialogs with different tags never
         * share a saved key.
         */
        const val KEY_PREFIX = "dialog_"
        const val KEY_TITLE = "_title"
        const val KEY_TITLE_TEXT = "_title_text"
        const val KEY_MESSAGE = "_message"
        const val KEY_MESSAGE_TEXT = "_message_text"
        const val KEY_POSITIVE_BUTTON = "_positive_button"
        const val KEY_POSITIVE_BUTTON_TEXT = "_positive_button_text"
        const val KEY_NEGATIVE_BUTTON = "_negative_button"
        const val KEY_NEGATIVE_BUTTON_TEXT = "_negative_button_text"
        const val KEY_NEUTRAL_BUTTON = "_neutral_button"
        const val KEY_NEUTRAL_BUTTON_TEXT = "_neutral_button_text"
    }
}
