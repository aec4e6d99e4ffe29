/*
 * Shows the device's installed firmware version next to the latest published one, and decides
 * whether the update button may appear. onCreateView asks the device for its revision and fetches
 * the latest firmware, but only for values not already restored from saved state. Each answer
 * arrives later through onFirmwareRevisionObtained or the fetch callback, and each one schedules
 * updateView on the main thread. updateView passes through a chain of gates: both versions known
 * and valid, device older than latest, app new enough, and battery readable and high enough; only
 * the last gate shows the button. The fragment listens for alert dialog events from attach to
 * detach, so confirming the update dialog navigates to the update screen.
 */
package net.veldemex.nwm.mbh001.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.time.LocalDateTime
import net.veldemex.nwm.R
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.dialog.AlertDialogFragment
import net.veldemex.nwm.dialog.AlertDialogListener
import net.veldemex.nwm.dialog.FirmwareUpdateDialog
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType
import net.veldemex.nwm.restapi.Firmware
import net.veldemex.nwm.util.parseVersion
import net.veldemex.nwm.util.versionToString

class Mbh001FirmwareFragment : Fragment(), AlertDialogListener {
    companion object {
        const val CTAG = "Mbh001FirmwareFragment"
        /**
         * Window in seconds during which taps on the device image are counted; reaching
         * SHOW_MODE_THRESHOLD taps inside one window shows the connection mode.
         */
        const val SHOW_MODE_DURATION: Long = 3
        const val SHOW_MODE_THRESHOLD = 10
        /**
         * Battery percentage below which the update is withheld; the same number is inserted into
         * the low-battery message.
         */
        const val BATTERY_LEVEL_THRESHOLD = 30
    }

    /**
     * Holds every value updateView decides on. Null means not known yet and still being asked for;
     * -1 for a version means the lookup finished but gave no usable value.
     */
    private class Status {
        companion object {
            const val KEY_CURRENT_VERSION = CTAG + "_CurrentVersion"
            const val KEY_LATEST_VERSION = CTAG + "_LatestVersion"
            const val KEY_MIN_APP_VERSION = CTAG + "_MinAppVersion"
            const val KEY_DOWNLOAD_URL = CTAG + "_DownloadUrl"
            const val KEY_BATTERY_LEVEL = CTAG + "_BatteryLevel"
        }

        var currentVersion: Int? = null
        var latestVersion: Int? = null
        var minAppVersion: Int? = null
        var downloadUrl: String? = null
        var batteryLevel: Int? = null

        /**
         * A null bundle, as on first creation, leaves all fields null, so onCreateView sends both
         * queries. The containsKey checks keep absent keys null instead of turning them into the
         * -1 default.
         */
        fun loadFromBundle(bundle: Bundle?) {
            if (bundle != null) {
                currentVersion = if (bundle.containsKey(KEY_CURRENT_VERSION)) {
                    bundle.getInt(KEY_CURRENT_VERSION, -1)
                } else {
                    null
                }
                latestVersion = if (bundle.containsKey(KEY_LATEST_VERSION)) {
                    bundle.getInt(KEY_LATEST_VERSION, -1)
                } else {
                    null
                }
                minAppVersion = if (bundle.containsKey(KEY_MIN_APP_VERSION)) {
                    bundle.getInt(KEY_MIN_APP_VERSION, -1)
                } else {
                    null
                }
                downloadUrl = if (bundle.containsKey(KEY_DOWNLOAD_URL)) {
                    bundle.getString(KEY_DOWNLOAD_URL, "")
                } else {
                    null
                }
                // A missing battery key becomes -1, which the range check below turns into null,
                // so the level is asked for again after recreation.
                val battery = if (bundle.containsKey(KEY_BATTERY_LEVEL)) {
                    bundle.getInt(KEY_BATTERY_LEVEL, -1)
                } else {
                    -1
                }
                // Keeps 0..100 and 255, the value updateView shows as a battery error; for example
                // 42 is kept and 150 becomes null.
                batteryLevel = if (battery in 0..100 || battery == 255) {
                    battery
                } else {
                    null
                }
            }
        }

        /**
         * Null fields are removed rather than written, so loadFromBundle restores them as null. A
         * version of -1 is saved as is, so a failed lookup is not repeated after recreation.
         */
        fun saveToBundle(bundle: Bundle) {
            if (currentVersion == null) {
                bundle.remove(KEY_CURRENT_VERSION)
            } else {
                bundle.putInt(KEY_CURRENT_VERSION, currentVersion!!)
            }
            if (latestVersion == null) {
                bundle.remove(KEY_LATEST_VERSION)
            } else {
                bundle.putInt(KEY_LATEST_VERSION, latestVersion!!)
            }
            if (minAppVersion == null) {
                bundle.remove(KEY_MIN_APP_VERSION)
            } else {
                bundle.putInt(KEY_MIN_APP_VERSION, minAppVersion!!)
            }
            if (downloadUrl == null) {
                bundle.remove(KEY_DOWNLOAD_URL)
            } else {
                bundle.putString(KEY_DOWNLOAD_URL, downloadUrl!!)
            }
            if (batteryLevel == null) {
                bundle.remove(KEY_BATTERY_LEVEL)
            } else {
                bundle.putInt(KEY_BATTERY_LEVEL, batteryLevel!!)
            }
        }
    }

    private lateinit var mainActivity: MainActivity
    private lateinit var currentVersionText: TextView
    private lateinit var latestVersionText: TextView
    private lateinit var messageText: TextView
    private lateinit var updateButton: Button
    private lateinit var mbh001Image: ImageView
    private val status = Status()
    /**
     * Set once the battery request is sent, so later updateView calls made while waiting do not
     * send it again; nothing here clears it.
     */
    private var requestingBatteryLevel = false
    private var showModeCounter: Int = 0
    /**
     * End of the current tap-counting window; null until the first tap on the image.
     */
    private var showModeExpiredTime: LocalDateTime? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity; any other host makes this cast throw.
        mainActivity = context as MainActivity
        status.loadFromBundle(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_mbh001_firmware, container, false)
        currentVersionText = view.findViewById(R.id.mbh001firmware_current_version)
        latestVersionText = view.findViewById(R.id.mbh001firmware_latest_version)
        messageText = view.findViewById(R.id.mbh001firmware_message)
        updateButton = view.findViewById(R.id.mbh001firmware_update_button)
        mbh001Image = view.findViewById(R.id.mbh001firmware_image)
        updateButton.setOnClickListener {
            onUpdateButtonClicked()
        }
        // Other device types keep whatever image the layout sets.
        when (mainActivity.getLastDeviceTypeID()) {
            DeviceTypeID.MBH001_BLACK ->
                mbh001Image.setImageResource(R.drawable.home_mbh001_darkgray)
            DeviceTypeID.MBH001_GRAY ->
                mbh001Image.setImageResource(R.drawable.home_mbh001_lightgray)
            else -> {}
        }
        mbh001Image.setOnClickListener {
            onMbh001ImageClicked()
        }
        // Only missing values are queried; the device's answer comes back through
        // onFirmwareRevisionObtained.
        if (status.currentVersion == null) {
            val request = Mbh001Request(Mbh001RequestType.GetFirmwareRevision)
            mainActivity.sendRequest(request)
        }
        if (status.latestVersion == null) {
            // A null result marks the latest version unavailable (-1). A min app version that
            // fails to parse stays null, which later skips the app-version check. downloadUrl is
            // set only when firmware is returned.
            mainActivity.fetchLatestFirmware { firmware: Firmware? ->
                if (firmware == null) {
                    status.latestVersion = -1
                    status.minAppVersion = null
                } else {
                    status.minAppVersion = try {
                        parseVersion(firmware.aMinAppVersion)
                    } catch (e: Exception) {
                        null
                    }
                    status.latestVersion = try {
                        parseVersion(firmware.version)
                    } catch (e: Exception) {
                        -1
                    }
                    status.downloadUrl = firmware.downloadUrl
                }
                // The callback may run off the main thread, so the view is refreshed through
                // launchMain.
                mainActivity.launchMain {
                    updateView()
                }
            }
        }
        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)
        // Draws at once, so any pending value shows as "checking" until its answer arrives.
        updateView()
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        status.saveToBundle(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onAttach(context: Context) {
        // mainActivity is not assigned until onCreate, which runs after onAttach, so the context
        // is cast here directly.
        super.onAttach(context)
        (context as MainActivity).addAlertDialogListener(this)
    }

    override fun onDetach() {
        mainActivity.removeAlertDialogListener(this)
        super.onDetach()
    }

    fun updateView() {
        // Async callbacks can arrive after the fragment is detached; without a context, the
        // resource lookups below cannot run.
        if (context == null) {
            return
        }
        val currentVersion = status.currentVersion
        // Null shows "checking", a negative value shows "unavailable", and anything else is
        // formatted by versionToString with 3.
        val currentVersionString = when {
            currentVersion == null -> mainActivity.resources.getString(R.string.mbh001firmware_version_checking)
            currentVersion < 0 -> mainActivity.resources.getString(R.string.mbh001firmware_version_unavailable)
            else -> versionToString(currentVersion, 3)
        }
        currentVersionText.text =
            mainActivity.resources.getString(
                R.string.mbh001firmware_current_version, currentVersionString
            )
        val latestVersion = status.latestVersion
        val latestVersionString = when {
            latestVersion == null -> mainActivity.resources.getString(R.string.mbh001firmware_version_checking)
            latestVersion < 0 -> mainActivity.resources.getString(R.string.mbh001firmware_version_unavailable)
            else -> versionToString(latestVersion, 3)
        }
        latestVersionText.text =
            mainActivity.resources.getString(
                R.string.mbh001firmware_latest_version, latestVersionString
            )
        var showUpdateButton = false
        // No message is shown until both versions are known; if either lookup failed, an error
        // message replaces any update advice.
        if (currentVersion == null || latestVersion == null) {
            messageText.text = ""
        } else if (currentVersion < 0 || latestVersion < 0) {
            messageText.text =
                mainActivity.resources.getString(R.string.mbh001firmware_version_error)
        } else {
            // Both sides are masked with 0x7fffff00, which clears the sign bit and the lowest
            // byte, so versions that differ only in that byte count as equal. For example, current
            // 0x01020305 and latest 0x01020300 both become 0x01020300, so the device is up to
            // date.
            if ((currentVersion and 0x7fffff00) >= (latestVersion and 0x7fffff00)) {
                messageText.text =
                    mainActivity.resources.getString(R.string.mbh001firmware_message_uptodate)
            } else {
                // The app version is masked the same way. If either this or the min app version is
                // null, the check is skipped and the flow moves on to the battery gate.
                val appVersion = mainActivity.getAppVersion()?.let { it and 0x7fffff00 }
                val minAppVersion = status.minAppVersion?.let { it and 0x7fffff00 }
                // For example, app 0x01000000 against minimum 0x01020000 stops here and shows the
                // minimum version needed.
                if (appVersion != null && minAppVersion != null && appVersion < minAppVersion) {
                    messageText.text =
                        mainActivity.resources.getString(
                            R.string.mbh001firmware_message_need_app_update,
                            versionToString(minAppVersion, 3)
                        )
                } else {
                    val batteryLevel = status.batteryLevel
                    when {
                        batteryLevel == null -> {
                            messageText.text =
                                mainActivity.resources.getString(R.string.mbh001firmware_checking_battery)
                            // The battery level is requested only here, once the versions say an
                            // update is wanted; the answer arrives through onBatteryLevelObtained.
                            if (!requestingBatteryLevel) {
                                val request =
                                    Mbh001Request(Mbh001RequestType.GetBatteryLevel)
                                mainActivity.sendRequest(request)
                                requestingBatteryLevel = true
                            }
                        }
                        // 0xff is the value shown as a battery reading error; it never opens the
                        // update.
                        batteryLevel == 0xff -> {
                            messageText.text =
                                mainActivity.resources.getString(R.string.mbh001firmware_battery_error)
                        }
                        // For example, 29 shows the low-battery message, while 30 falls through to
                        // offering the update.
                        batteryLevel < BATTERY_LEVEL_THRESHOLD -> {
                            messageText.text =
                                mainActivity.resources.getString(
                                    R.string.mbh001firmware_battery_low, BATTERY_LEVEL_THRESHOLD
                                )
                        }
                        else -> {
                            messageText.text =
                                mainActivity.resources.getString(R.string.mbh001firmware_message_update_available)
                            showUpdateButton = true
                        }
                    }
                }
            }
        }
        // INVISIBLE keeps the button's space in the layout, so the layout does not shift when it
        // appears.
        updateButton.visibility = if (showUpdateButton) View.VISIBLE else View.INVISIBLE
    }

    fun onDisconnected() {
        mainActivity.navigate(R.id.action_global_homeFragment)
    }

    /**
     * Both a parse exception and a null result are stored as -1. The value is then non-null, so it
     * is shown as unavailable and not asked for again.
     */
    fun onFirmwareRevisionObtained(versionString: String?) {
        status.currentVersion = try {
            parseVersion(versionString)
        } catch (e: Exception) {
            null
        } ?: -1
        mainActivity.launchMain {
            updateView()
        }
    }

    /**
     * Stores the level as given, without the range filter that loadFromBundle applies, and redraws
     * so the battery gate uses it.
     */
    fun onBatteryLevelObtained(battery: Int) {
        status.batteryLevel = battery
        mainActivity.launchMain {
            updateView()
        }
    }

    /**
     * The user's answer does not come back here; it arrives through onAlertDialogEvent with the
     * tag "FirmwareUpdateDialog".
     */
    private fun onUpdateButtonClicked() {
        val dialog = FirmwareUpdateDialog()
        dialog.show(mainActivity)
    }

    /**
     * The first tap, or a tap after the window has ended, opens a new window of SHOW_MODE_DURATION
     * seconds and resets the count. Taps do not extend the window. The count is incremented inside
     * the log message.
     */
    private fun onMbh001ImageClicked() {
        val time = LocalDateTime.now()
        if (showModeExpiredTime != null) {
            if (time.isAfter(showModeExpiredTime)) {
                showModeExpiredTime = time.plusSeconds(SHOW_MODE_DURATION)
                showModeCounter = 0
            }
        } else {
            showModeExpiredTime = time.plusSeconds(SHOW_MODE_DURATION)
            showModeCounter = 0
        }
        Log.i("nwm", "$CTAG.onMbh001ImageClicked: Show mode counter = ${++showModeCounter}")
        // The toast appears only on exactly the tenth tap. With ten taps within 2.5 seconds, the
        // tenth shows it; an eleventh at 2.8 seconds does nothing; a tap at 3.1 seconds starts
        // again at 1.
        if (showModeCounter == SHOW_MODE_THRESHOLD) {
            val mode = mainActivity.getMbh001ConnectionMode()
            val msg = mainActivity.resources.getString(R.string.mbh001firmware_current_mode, mode)
            Log.i("nwm", "$CTAG.onMbh001ImageClicked: Showing MBH001 connection mode: $mode")
            mainActivity.showToast(msg)
        }
    }

    /**
     * Returns true only for events it handles: the positive or negative button of the update
     * dialog. Other tags and event types return false.
     */
    override fun onAlertDialogEvent(
        dialogTag: String,
        eventType: AlertDialogFragment.EventType
    ): Boolean {
        when (dialogTag) {
            "FirmwareUpdateDialog" -> {
                when (eventType) {
                    AlertDialogFragment.EventType.PositiveButtonClicked -> {
                        // Unknown values are passed as an empty URL or as version 0, while a
                        // failed lookup is passed as -1.
                        val bundle = Bundle()
                        bundle.putString("downloadUrl", status.downloadUrl?:"")
                        bundle.putInt("currentVersion", status.currentVersion?:0)
                        bundle.putInt("latestVersion", status.latestVersion?:0)
                        mainActivity.navigate(
                            R.id.action_mbh001FirmwareFragment_to_mbh001FirmwareUpdateFragment,
                            bundle
                        )
                    }
                    AlertDialogFragment.EventType.NegativeButtonClicked -> {
                        // Cancelled; no action.
                    }
                    else -> {
                        return false
                    }
                }
                return true
            }
        }
        return false
    }
}
