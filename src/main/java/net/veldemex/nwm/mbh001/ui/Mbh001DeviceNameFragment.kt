/*
 * Lets the user edit a device name, checks its UTF-8 byte length on every edit, and sends a
 * SetDeviceName request through MainActivity when the name has 1 to 30 bytes. The name being sent
 * is held in Status and kept across recreation through the saved-instance Bundle. When the device
 * replies, onDeviceNameUpdated passes that name to updateDeviceName and shows the outcome.
 * validateDeviceName colours the field and sets the button state, and onDisconnected returns to
 * the home screen.
 */
package net.veldemex.nwm.mbh001.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType
import net.veldemex.nwm.util.getThemeColor

class Mbh001DeviceNameFragment : Fragment(), TextWatcher {
    private val status = Status()

    private lateinit var deviceNameText: EditText
    private lateinit var warningText: TextView

    lateinit var updateButton: Button

    lateinit var mainActivity: MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MainActivity; any other host makes this cast throw.
        mainActivity = this.context as MainActivity
        // Restored before any view exists, so later validation already sees a pending request and
        // keeps the button disabled.
        status.loadFromBundle(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_mbh001_device_name, container, false)
        deviceNameText = root.findViewById(R.id.mbh001devicename_text)
        warningText = root.findViewById(R.id.mbh001devicename_warning)
        updateButton = root.findViewById(R.id.mbh001devicename_update_button)

        // The stored name is loaded only on first creation, so a recreated screen does not replace
        // the user's edit.
        if (savedInstanceState == null) {
            // A missing name becomes empty, which validateDeviceName treats as an error, so the
            // button starts disabled.
            val deviceNameStr = mainActivity.getDeviceName() ?: ""
            deviceNameText.setText(deviceNameStr)
            validateDeviceName(deviceNameStr)
        }

        // The watcher is added after setText, so the initial fill is validated once, by the
        // explicit call above.
        deviceNameText.addTextChangedListener(this)
        updateButton.setOnClickListener { onUpdateButtonClicked() }

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        status.saveToBundle(outState)
        super.onSaveInstanceState(outState)
    }

    fun onDisconnected() {
        mainActivity.navigate(R.id.action_global_homeFragment)
    }

    /**
     * Holds the name sent in the pending request; an empty string means no request is pending.
     */
    private class Status {
        companion object {
            const val KEY_UPDATING_NAME = "Mbh001DeviceNameFragment_UpdatingName"
        }

        var updatingName = ""

        fun loadFromBundle(bundle: Bundle?) {
            if (bundle != null) {
                updatingName = bundle.getString(KEY_UPDATING_NAME, "")
            }
        }

        fun saveToBundle(bundle: Bundle) {
            bundle.putString(KEY_UPDATING_NAME, updatingName)
        }
    }

    private fun onUpdateButtonClicked() {
        val deviceNameStr = deviceNameText.text.toString()
        val deviceNameBytesLen = deviceNameStr.toByteArray().size
        // This is the same 1 to 30 byte range that validateDeviceName enforces. For example, ten
        // 3-byte characters (30 bytes) are accepted and eleven (33 bytes) are not.
        if (1 <= deviceNameBytesLen && deviceNameBytesLen < 31) {
            // Disabled before sending so a second tap cannot send another request;
            // onDeviceNameUpdated enables it again.
            updateButton.isEnabled = false
            status.updatingName = deviceNameStr
            val req = Mbh001Request(Mbh001RequestType.SetDeviceName, deviceNameStr)
            mainActivity.sendRequest(req)
        }
    }

    /**
     * Takes the device's reply. On success, the pending name is stored through updateDeviceName,
     * and only if that also succeeds does the screen close. Every path re-enables the button and
     * shows a toast inside launchMain.
     */
    fun onDeviceNameUpdated(result: Boolean) {
        if (result) {
            mainActivity.updateDeviceName(status.updatingName) { ok ->
                mainActivity.launchMain {
                    updateButton.isEnabled = true
                    if (ok) {
                        mainActivity.showToast(R.string.mbh001devicename_update_ok)
                        mainActivity.navigateUp()
                    }
                    else {
                        mainActivity.showToast(R.string.mbh001devicename_update_ng)
                    }
                }
            }
        }
        else {
            mainActivity.launchMain {
                updateButton.isEnabled = true
                mainActivity.showToast(R.string.mbh001devicename_update_ng)
            }
        }
        // updateDeviceName has already received the name as an argument, so clearing it here does
        // not change what is stored.
        status.updatingName = ""
    }

    private fun validateDeviceName(deviceName: String) {
        val deviceNameBytesLen = deviceName.toByteArray().size
        // The character count is used only to detect an empty field; the limit is checked in
        // bytes. For example, "café" has 4 characters but 5 bytes.
        val deviceNameLen = deviceName.length

        val textColor: Int?
        val hintColor: Int?
        val backgroundColor: Int?
        val warningTextColor: Int?

        val message: String?
        val error: Boolean

        // Empty text is an error, 1 to 30 bytes is valid, and anything longer is an error.
        if (deviceNameLen == 0) {
            textColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorTextColor)
            hintColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorHintColor)
            backgroundColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorBackgroundColor)
            warningTextColor = getThemeColor(mainActivity, R.attr.nwmErrorTextColor)
            message = mainActivity.resources.getString(R.string.mbh001devicename_no_devicename)

            error = true
        } else if (deviceNameBytesLen <= 30) {
            textColor = getThemeColor(mainActivity, R.attr.nwmTextBoxNormalTextColor)
            hintColor = getThemeColor(mainActivity, R.attr.nwmTextBoxNormalHintColor)
            backgroundColor = getThemeColor(mainActivity, R.attr.nwmTextBoxNormalBackgroundColor)
            warningTextColor = getThemeColor(mainActivity, R.attr.nwmErrorTextColor)
            message = ""

            error = false
        }
        else {
            textColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorTextColor)
            hintColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorHintColor)
            backgroundColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorBackgroundColor)
            warningTextColor = getThemeColor(mainActivity, R.attr.nwmErrorTextColor)
            message = mainActivity.resources.getString(R.string.mbh001devicename_too_long_bytes)

            error = true
        }

        // If any theme colour cannot be resolved, the current colours stay as they are, but the
        // message and button state are still updated.
        if (textColor == null || hintColor == null || backgroundColor == null || warningTextColor == null) {
            // Do nothing.
        }
        else {
            deviceNameText.setTextColor(textColor)
            deviceNameText.setHintTextColor(hintColor)
            deviceNameText.backgroundTintList = ColorStateList.valueOf(backgroundColor)
            warningText.setTextColor(warningTextColor)
        }
        warningText.text = message

        // While a set-name request is pending the button stays disabled until its reply.
        updateButton.isEnabled = !error && status.updatingName.isEmpty() // 入力チェックが問題なければ使用可能
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Every edit re-runs validation, so the warning and button always match the current text.
     */
    override fun afterTextChanged(s: Editable?) {
        validateDeviceName(s.toString())
    }
}
