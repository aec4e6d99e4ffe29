/*
 * Shows the app's settings screen: a version label and buttons that open this app's system details
 * page, its Play Store listing, the privacy policy and EULA screens, and the open-source licenses
 * list. Tapping the app icon TEST_MODE_THRESHOLD times inside a window of TEST_MODE_DURATION
 * seconds either switches on test mode with a device type, or, if test mode is already on, starts
 * a chain of test screens. In that chain each dismissed dialog, reported through
 * onAlertDialogEvent, opens the next one, and the last dialog hands off to runToastTest, which
 * shows toasts one after another. dialogToastTestFlag is the shared gate for the whole chain;
 * onStop and onDetach clear it, which ends the chain at its next step.
 */
package net.veldemex.nwm.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.dialog.AlertDialogFragment
import net.veldemex.nwm.dialog.AlertDialogListener
import net.veldemex.nwm.dialog.AppErrorDialog
import net.veldemex.nwm.dialog.BTAdapterDisabledDialog
import net.veldemex.nwm.dialog.BTPermissionDeclinedDialog
import net.veldemex.nwm.dialog.BTPermissionRationaleDialog
import net.veldemex.nwm.dialog.DeleteDeviceDialog
import net.veldemex.nwm.dialog.DeleteUserDialog
import net.veldemex.nwm.dialog.EulaTextErrorDialog
import net.veldemex.nwm.dialog.EulaVersionErrorDialog
import net.veldemex.nwm.dialog.FirmwareUpdateDialog
import net.veldemex.nwm.dialog.NoBluetoothDialog
import net.veldemex.nwm.util.versionToString

class AppSettingsFragment : Fragment(), AlertDialogListener {
    /**
     * Set by a cast in onCreateView, so a host that is not a MainActivity throws a
     * ClassCastException there; every handler below relies on it being set.
     */
    private lateinit var mainActivity : MainActivity
    private lateinit var versionText : TextView
    private lateinit var eulaButton : View
    private lateinit var updateButton: View
    private lateinit var privacyPolicyButton: View
    private lateinit var licenseButton: View
    private lateinit var permissionButton: View
    private lateinit var appIcon: View
    /**
     * End of the current tap-counting window. It is null until the icon is first tapped.
     */
    private var testModeExpiredTime : LocalDateTime? = null
    /**
     * Taps counted inside the current window. It is reset to 0 whenever a new window opens.
     */
    private var testModeCounter : Int = 0
    /**
     * Device type last passed to enableTestMode. Each tap at or past the threshold advances it one
     * step.
     */
    private var testModeType : DeviceTypeID = DeviceTypeID.NONE
    /**
     * True only while the dialog and toast test chain is running. onAlertDialogEvent and
     * runToastTest do nothing while it is false.
     */
    private var dialogToastTestFlag : Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The hosting activity is cast here, before any listener can fire, because the click
        // handlers all use it.
        mainActivity = (context as MainActivity)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_app_settings, container, false)

        versionText = view.findViewById(R.id.appsettings_version)

        permissionButton = view.findViewById(R.id.appsettings_permission_button)
        updateButton = view.findViewById(R.id.appsettings_update_button)
        privacyPolicyButton = view.findViewById(R.id.appsettings_privacy_policy_button)
        eulaButton = view.findViewById(R.id.appsettings_eula_button)
        licenseButton = view.findViewById(R.id.appsettings_license_button)
        appIcon = view.findViewById(R.id.appsettings_icon)

        permissionButton.setOnClickListener { _ ->
            onPermissionButtonClicked()
        }
        updateButton.setOnClickListener { _ ->
            onUpdateButtonClicked()
        }
        privacyPolicyButton.setOnClickListener { _ ->
            onPrivacyPolicyButtonClicked()
        }
        eulaButton.setOnClickListener { _ ->
            onEulaButtonClicked()
        }
        licenseButton.setOnClickListener { _ ->
            onLicenseButtonClicked()
        }
        appIcon.setOnClickListener { _ ->
            onAppIconClicked()
        }

        // The low byte of the version is a test build number. For example, a version whose low
        // byte is 5 gets the suffix "-test5"; a low byte of 0, or no version at all, gets no
        // suffix.
        val version = (mainActivity.getAppVersion())
        val text = if (version == null) { "" } else { versionToString(version,3) }
        val sub  = if (version == null) { null } else { (version and 0xFF) }
        val subText = if ((sub == null) or (sub == 0)) { "" } else { "-test${sub}" }
        versionText.text = mainActivity.resources.getString(R.string.appsettings_version, text, subText)

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)  // Enable screen rotation.
        return view
    }

    /**
     * Registers for dialog events so that dismissals during the test chain reach
     * onAlertDialogEvent.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? MainActivity)?.addAlertDialogListener(this)
    }

    override fun onDetach() {
        (context as? MainActivity)?.removeAlertDialogListener(this)
        // Clearing the flag makes a toast coroutine that is still pending stop at its next
        // runToastTest check.
        dialogToastTestFlag = false
        super.onDetach()
    }

    override fun onStop() {
        // Leaving the screen cancels the running test chain the same way detaching does.
        dialogToastTestFlag = false
        super.onStop()
    }

    /**
     * A tap after the window has expired opens a fresh window and restarts the count. So, with a
     * threshold of 10 and a duration of 3, the tenth tap has to land within 3 seconds of the
     * first.
     */
    private fun onAppIconClicked() {
        val now = LocalDateTime.now()
        val expiredTime = testModeExpiredTime
        if (expiredTime == null) {
            testModeExpiredTime = now.plusSeconds(TEST_MODE_DURATION)
            testModeCounter = 0
        }
        else if (now.isAfter(expiredTime)) {
            testModeExpiredTime = now.plusSeconds(TEST_MODE_DURATION)
            testModeCounter = 0
        }

        testModeCounter++
        Log.i("nwm", "AppSettingsFragment.onAppIconClicked: Test mode counter = ${testModeCounter}")

        // The counter keeps rising past the threshold until the window expires. Each extra tap in
        // the same window therefore acts again: it restarts the dialog chain or steps the device
        // type.
        if (testModeCounter >= TEST_MODE_THRESHOLD) {
            if (mainActivity.isTestModeEnabled()) {
                dialogToastTestFlag = true
                Log.i("nwm", "AppSettingsFragment.onAppIconClicked: Testing D-1: NoBluetoothDialog")
                val dialog = NoBluetoothDialog()
                dialog.show(mainActivity)
            }
            else {
                // The toast appears only on the exact threshold tap, not on the later taps in the
                // same window.
                if (testModeCounter == TEST_MODE_THRESHOLD) {
                    Log.i("nwm", "AppSettingsFragment.onAppIconClicked: Test mode enabled.")
                    mainActivity.showToast(R.string.appsettings_testmode)
                }
                // The when has no else branch, so it has to cover every DeviceTypeID. From NONE
                // the type goes to BLACK, and after that it alternates between BLACK and GRAY on
                // each tap.
                testModeType = when (testModeType) {
                    DeviceTypeID.NONE -> DeviceTypeID.MBH001_BLACK
                    DeviceTypeID.MBH001_BLACK -> DeviceTypeID.MBH001_GRAY
                    DeviceTypeID.MBH001_GRAY -> DeviceTypeID.MBH001_BLACK
                }
                Log.i("nwm", "AppSettingsFragment.onAppIconClicked: Test mode type=${testModeType}")
                mainActivity.enableTestMode(testModeType)
            }
        }
    }

    /**
     * The return value is true when the event belonged to the test chain and false otherwise,
     * which happens when the chain is not running or the tag is unknown. A known tag with any
     * event other than Dismissed still returns true, but opens nothing.
     */
    override fun onAlertDialogEvent(dialogTag: String, eventType: AlertDialogFragment.EventType) : Boolean {
        if (!dialogToastTestFlag) {
            return false
        }

        when (dialogTag) {
            "NoBluetoothDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-2: BTPermissionRationaleDialog")
                    val dialog = BTPermissionRationaleDialog()
                    dialog.show(mainActivity)
                }
            }
            "BTPermissionRationaleDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-3: BTPermissionDeclinedDialog")
                    val dialog = BTPermissionDeclinedDialog()
                    dialog.show(mainActivity)
                }
            }
            "BTPermissionDeclinedDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-4: BTAdapterDisabledDialog")
                    val dialog = BTAdapterDisabledDialog()
                    dialog.show(mainActivity)
                }
            }
            "BTAdapterDisabledDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-5: EulaVersionErrorDialog")
                    val dialog = EulaVersionErrorDialog()
                    dialog.show(mainActivity)
                }
            }
            "EulaVersionErrorDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-6: EulaTextErrorDialog")
                    val dialog = EulaTextErrorDialog()
                    dialog.show(mainActivity)
                }
            }
            "EulaTextErrorDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-7: DeleteUserDialog")
                    val dialog = DeleteUserDialog()
                    dialog.show(mainActivity)
                }
            }
            "DeleteUserDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-8: DeleteDeviceDialog")
                    val dialog = DeleteDeviceDialog()
                    dialog.show(mainActivity)
                }
            }
            "DeleteDeviceDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-9: FirmwareUpdateDialog")
                    val dialog = FirmwareUpdateDialog()
                    dialog.show(mainActivity)
                }
            }
            "FirmwareUpdateDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    Log.i("nwm", "AppSettingsFragment.onAlertDialogEvent: Testing D-10: AppErrorDialog")
                    val dialog = AppErrorDialog()
                    dialog.show(mainActivity)
                }
            }
            "AppErrorDialog" -> {
                if (eventType == AlertDialogFragment.EventType.Dismissed) {
                    // The last dialog starts the toast sequence at its first entry (ids are
                    // 1-based).
                    runToastTest(1)
                }
            }
            else -> {
                Log.w("nwm", "AppSettingsFragment.onAlertDialogEvent: Invalid dialog event in dialog test.")
                return false
            }
        }
        return true
    }

    /**
     * Shows the message at position toastId, waits 5 seconds inside mainActivity.launchMain, then
     * calls itself with the next id. There are 19 messages, so id 20 falls out of range and clears
     * the flag.
     */
    private fun runToastTest(toastId: Int) {
        val messageList = listOf<Int>(
            R.string.mainactivity_connected,
            R.string.mainactivity_connection_error,
            R.string.mainactivity_disconnected,
            R.string.appsettings_testmode,
            R.string.mainactivity_signin_error,
            R.string.home_pairing_failed,
            R.string.mbh001fitting_bt_not_available,
            R.string.mbh001fitting_location_disabled,
            R.string.mbh001fitting_not_found,
            R.string.mbh001fitting_pairing_failed,
            R.string.mbh001color_update_ng,
            R.string.mbh001devicename_update_ok,
            R.string.mbh001devicename_update_ng,
            R.string.mbh001poweroff_update_ng,
            R.string.mbh001device_unregister_ok,
            R.string.mbh001device_unregister_ng,
            R.string.mbh001usereq_name_updated,
            R.string.mbh001firmware_current_mode,
            R.string.drawer_signin_no_network)

        // Checked at every step, so clearing the flag in onStop or onDetach stops the sequence
        // before its next toast.
        if (!dialogToastTestFlag) {
            return
        }
        if (toastId in 1 .. messageList.size) {
            var text:String
            // This is the only message in the list that takes a format argument, so it gets "TEST"
            // as its argument.
            if (messageList[toastId-1] == R.string.mbh001firmware_current_mode) {
                text = mainActivity.resources.getString(messageList[toastId-1], "TEST")
            }
            else {
                text = mainActivity.resources.getString(messageList[toastId-1])
            }
            Log.i("nwm", "AppSettingsFragment.runToastTest: Testing T-${toastId}: ${text}")
            mainActivity.launchMain {
                mainActivity.showToast(text)
                delay(5000)
                runToastTest(toastId+1)
            }
        }
        else {
            dialogToastTestFlag = false
        }
    }

    private fun onPermissionButtonClicked() {
        Log.i("nwm", "AppSettingsFragment.onPermissionButtonClicked")
        // A "package:" URI names this app, so the system opens this app's own details page, where
        // permissions can be changed.
        val uri : Uri = Uri.parse("package:" + mainActivity.packageName)
        val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        mainActivity.startActivity(intent)
    }

    private fun onUpdateButtonClicked() {
        Log.i("nwm", "AppSettingsFragment.onUpdateButtonClicked")
        var intent: Intent
        intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(GOOGLE_PLAY_URL))
        // Restricts the first attempt to the Play Store app.
        intent.setPackage("com.android.vending")
        try {
            startActivity(intent)
        }
        catch (e : Exception) {
            // If that attempt fails, the same URL is retried without a package, so any app that
            // handles it can open it. This second call is not inside a try block.
            Log.w("nwm", "AppSettingsFragment.onUpdateButtonClicked: Failed to start activity: ${e}")
            intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(GOOGLE_PLAY_URL))
            startActivity(intent)
        }
    }

    private fun onPrivacyPolicyButtonClicked() {
        Log.i("nwm", "AppSettingsFragment.onPrivacyPolicyButtonClicked")
        // Privacy policy and EULA are in-app destinations reached through the activity's
        // navigation, not through intents.
        mainActivity.navigate(R.id.action_appSettingsFragment_to_privacyPolicyFragment)
    }

    private fun onEulaButtonClicked() {
        Log.i("nwm", "AppSettingsFragment.onEulaButtonClicked")
        mainActivity.navigate(R.id.action_appSettingsFragment_to_eulaFragment)
    }

    private fun onLicenseButtonClicked() {
        Log.i("nwm", "AppSettingsFragment.onLicenseButtonClicked")
        mainActivity.startActivity(Intent(mainActivity, OssLicensesMenuActivity::class.java))
    }

    companion object {
        const val CTAG = "AppSettingsFragment"
        const val GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=net.veldemex.nwm"
        const val TEST_MODE_THRESHOLD = 10
        /**
         * Length of the tap window, in seconds, because it is passed to plusSeconds.
         */
        const val TEST_MODE_DURATION = 3L
    }
}
