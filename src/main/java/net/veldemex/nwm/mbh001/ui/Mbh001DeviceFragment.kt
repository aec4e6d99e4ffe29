/*
 * Shows and edits the settings of a connected MBH001 microphone, with everything going through the
 * hosting MainActivity. On first creation in full mode it sends a single read request. Each
 * on…Obtained callback then stores its value in Status and, while initialRead is true, sends the
 * next read in a fixed chain: charging color, multipoint, auto power off time, intelligent mic,
 * mute reminder and then serial number. The serial number reply ends the chain and redraws the
 * screen, and a null reply at any step disconnects the microphone. Status is written to and read
 * back from the saved-instance Bundle, so a recreated fragment keeps its values and does not
 * restart the chain. Switch toggles send Set requests, guarded by flags that updateView clears
 * while it sets the switches itself. The other rows navigate to sub-screens, open a web page or
 * show a delete dialog whose answer comes back through onAlertDialogEvent.
 */
package net.veldemex.nwm.mbh001.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.data.DeviceInfoID
import net.veldemex.nwm.dialog.AlertDialogFragment
import net.veldemex.nwm.dialog.AlertDialogListener
import net.veldemex.nwm.dialog.DeleteDeviceDialog
import net.veldemex.nwm.mbh001.AutoPowerOffTime
import net.veldemex.nwm.mbh001.ChargingColor
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType
import net.veldemex.nwm.util.showView

// MBH001マイク固有ページのFragment
class Mbh001DeviceFragment : Fragment(), AlertDialogListener
    , CompoundButton.OnCheckedChangeListener
{
    companion object {
        /**
         * Prefix for every Status bundle key, so these entries are kept apart from other entries
         * in the same saved-state Bundle.
         */
        const val CTAG = "Mbh001DeviceFragment"
    }

    // 画面の状態
    private class Status {
        /**
         * One key per Status field; saveToBundle and loadFromBundle must use the same key for each
         * field.
         */
        companion object {
            const val KEY_INITIAL_READ = "${CTAG}_InitialRead"
            const val KEY_CHARGING_COLOR = "${CTAG}_ChargingColor"
            const val KEY_MULTIPOINT = "${CTAG}_Multipoint"
            const val KEY_AUTO_POWER_OFF_TIME = "${CTAG}_AutoPowerOffTime"
            const val KEY_MUTE_REMINDER = "${CTAG}_MuteReminder"
            const val KEY_INTELLIGENT_MIC = "${CTAG}_IntelligentMic"
            const val KEY_SERIAL_NUMBER = "${CTAG}_SerialNumber"
        }

        // 初期状態の読み込み中
        var initialRead: Boolean = true

        // LED点灯色
        var chargingColor: ChargingColor? = null

        // マルチポイント機能が有効かどうか。nullは状態未取得中
        var multipoint: Boolean? = null

        // 自動電源オフタイマー。nullは状態未取得中
        var autoPowerOffTime: AutoPowerOffTime? = null

        // ミュートモード状態お知らせプロンプトが有効かどうか。nullは状態未取得中
        var muteReminder: Boolean? = null

        // スマートマイク機能が有効かどうか。nullは状態未取得中
        var intelligentMic: Boolean? = null

        // シリアル番号。nullなら未取得中
        var serialNumber: String? = null

        // Bundleに保存された内容を読み込む
        fun loadFromBundle(bundle: Bundle?) {
            // On a null bundle (first creation) the defaults stay: initialRead true and every
            // value null, meaning nothing has been read yet.
            if (bundle != null) {
                initialRead = bundle.getBoolean(KEY_INITIAL_READ, true)
                // -1 is what saveToBundle writes for a null color; a stored id is turned back into
                // a color by ChargingColor.fromInt.
                chargingColor = ChargingColor.fromInt(bundle.getInt(KEY_CHARGING_COLOR, -1))
                // A Bundle cannot hold a null Boolean, so a missing key stands for null; the
                // default true is never used because containsKey is checked first.
                multipoint = if (bundle.containsKey(KEY_MULTIPOINT)) bundle.getBoolean(KEY_MULTIPOINT, true) else null
                autoPowerOffTime = AutoPowerOffTime.fromInt(bundle.getInt(KEY_AUTO_POWER_OFF_TIME, -1))
                muteReminder = if (bundle.containsKey(KEY_MUTE_REMINDER)) bundle.getBoolean(KEY_MUTE_REMINDER, true) else null
                intelligentMic = if (bundle.containsKey(KEY_INTELLIGENT_MIC)) bundle.getBoolean(KEY_INTELLIGENT_MIC, true) else null
                // The serial number uses the same rule: key present means a read value, and key
                // absent means not yet read.
                serialNumber = if (bundle.containsKey(KEY_SERIAL_NUMBER)) bundle.getString(KEY_SERIAL_NUMBER, "") else null
            }
        }

        // Bundleに内容を保存する
        fun saveToBundle(bundle: Bundle) {
            // A restored initialRead of true means the chain was still running when the state was
            // saved.
            bundle.putBoolean(KEY_INITIAL_READ, initialRead)
            // A null color is stored as the sentinel -1, which loadFromBundle passes back through
            // ChargingColor.fromInt.
            bundle.putInt(KEY_CHARGING_COLOR, chargingColor?.id ?: -1)
            // Null is recorded by leaving the key out, because loadFromBundle treats a missing key
            // as null.
            if (multipoint == null) {
                bundle.remove(KEY_MULTIPOINT)
            } else {
                bundle.putBoolean(KEY_MULTIPOINT, multipoint!!)
            }

            // Same -1 sentinel as the color, for a timer value that has not been read yet.
            bundle.putInt(KEY_AUTO_POWER_OFF_TIME, autoPowerOffTime?.id ?: -1)

            // Absent key means null, as for multipoint.
            if (muteReminder == null) {
                bundle.remove(KEY_MUTE_REMINDER)
            } else {
                bundle.putBoolean(KEY_MUTE_REMINDER, muteReminder!!)
            }

            // Absent key means null, as for multipoint.
            if (intelligentMic == null) {
                bundle.remove(KEY_INTELLIGENT_MIC)
            } else {
                bundle.putBoolean(KEY_INTELLIGENT_MIC, intelligentMic!!)
            }

            // Absent key means null, as for the other optional values; an empty string is still
            // stored as a present value.
            if (serialNumber == null) {
                bundle.remove(KEY_SERIAL_NUMBER)
            } else {
                bundle.putString(KEY_SERIAL_NUMBER, serialNumber!!)
            }
        }
    }

    // Single state holder for this fragment instance; every callback writes here, and updateView
    // reads only from here plus MainActivity.
    private val status = Status()

    // Assigned in onCreate; onAttach runs before onCreate and therefore uses its own local cast
    // instead of this field.
    private lateinit var mainActivity: MainActivity

    // ユーザーインターフェイス
    private lateinit var colorButton: View
    // Bound once in onCreateView; updateView rewrites the text, visibility and enabled state of
    // all of them on every call.
    private lateinit var colorImage: ImageView
    private lateinit var colorText: TextView
    private lateinit var colorNext: View
    private lateinit var multipointSwitch: SwitchCompat
    private lateinit var autoPowerOffTimeButton: View
    private lateinit var autoPowerOffTimeText: TextView
    private lateinit var autoPowerOffTimeNext: View
    private lateinit var muteReminderSwitch: SwitchCompat
    private lateinit var intelligentMicSwitch: SwitchCompat
    private lateinit var firmwareUpdateButton: View
    private lateinit var firmwareUpdateMark: ImageView
    private lateinit var firmwareUpdateText: TextView
    private lateinit var firmwareUpdateNext: View
    private lateinit var firmwareButton: View
    private lateinit var deviceNameButton: View
    private lateinit var deviceNameNext: View
    private lateinit var unregisterButton: View
    private lateinit var supportButton: View
    private lateinit var supportNext: View
    private lateinit var deviceName: TextView
    private lateinit var serialNumberText: TextView
    private lateinit var serialNumberArea: View
    private lateinit var deviceSettingsArea: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment only works inside MainActivity; any other host makes this cast throw
        // ClassCastException.
        mainActivity = context as MainActivity
        // Restores the values and the initialRead flag before onCreateView, so the first
        // updateView after a rotation shows the saved values.
        status.loadFromBundle(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Views are looked up from this inflated layout, and the lateinit fields above are valid
        // only after this method has run.
        val view = inflater.inflate(R.layout.fragment_mbh001_device, container, false)
        colorButton = view.findViewById(R.id.mbh001_device_color_button)
        colorImage = view.findViewById(R.id.mbh001_device_color_image)
        colorText = view.findViewById(R.id.mbh001_device_color_text)
        colorNext = view.findViewById(R.id.mbh001_device_color_next)
        multipointSwitch = view.findViewById(R.id.mbh001_device_multipoint_switch)
        autoPowerOffTimeButton = view.findViewById(R.id.mbh001_device_auto_power_off_time_button)
        autoPowerOffTimeText = view.findViewById(R.id.mbh001_device_auto_power_off_time_text)
        autoPowerOffTimeNext = view.findViewById(R.id.mbh001_device_auto_power_off_time_next)
        muteReminderSwitch = view.findViewById(R.id.mbh001_device_mute_reminder_switch)
        intelligentMicSwitch = view.findViewById(R.id.mbh001_device_intelligent_mic_switch)
        firmwareUpdateButton = view.findViewById(R.id.mbh001_device_firmware_update_notice)
        firmwareUpdateText = view.findViewById(R.id.mbh001_device_firmware_update)
        firmwareUpdateMark = view.findViewById(R.id.mbh001_device_firmware_update_mark)
        firmwareUpdateNext = view.findViewById(R.id.mbh001_device_firmware_update_next)
        firmwareButton = view.findViewById(R.id.mbh001_device_firmware_button)
        deviceNameButton = view.findViewById(R.id.mbh001_device_device_name_button)
        deviceNameNext = view.findViewById(R.id.mbh001_device_device_name_next)
        unregisterButton = view.findViewById(R.id.mbh001_device_unregister_button)
        supportButton = view.findViewById(R.id.mbh001_device_support_button)
        supportNext = view.findViewById(R.id.mbh001_device_support_next)
        deviceName = view.findViewById(R.id.mbh001_device_nickname)
        serialNumberText = view.findViewById(R.id.mbh001_device_serial_number)
        serialNumberArea = view.findViewById(R.id.mbh001_device_serial_number_area)
        deviceSettingsArea = view.findViewById(R.id.mbh001_device_settings_area)

        colorButton.setOnClickListener { onColorButtonClicked() }
        // All three switches share this fragment as their listener; onCheckedChanged tells them
        // apart by object identity.
        multipointSwitch.setOnCheckedChangeListener(this)
        autoPowerOffTimeButton.setOnClickListener { onAutoPowerOffTimeButtonClicked() }
        muteReminderSwitch.setOnCheckedChangeListener(this)
        intelligentMicSwitch.setOnCheckedChangeListener(this)
        // The update banner and the firmware row both open the same firmware screen.
        firmwareUpdateButton.setOnClickListener { onFirmwareButtonClicked() }
        firmwareButton.setOnClickListener { onFirmwareButtonClicked() }
        deviceNameButton.setOnClickListener { onDeviceNameButtonClicked() }
        unregisterButton.setOnClickListener { onUnregisterButtonClicked() }
        supportButton.setOnClickListener { onSupportButtonClicked() }

        // 初回表示時は初期状態の読み出しを行う。
        if (savedInstanceState == null) {
            // In limited mode nothing is read from the microphone: initialRead becomes false and
            // the values stay null.
            if (mainActivity.isMbh001FullMode()) {
                // フル機能モードの場合はLED点灯色から順に読み出す。
                status.initialRead = !mainActivity.isTestModeEnabled()
                // Only the first read is sent here; each later read is sent from the previous
                // on…Obtained callback while initialRead is true. In test mode initialRead is
                // false, so the color reply only redraws the screen and no further reads are
                // chained.
                val request = Mbh001Request(Mbh001RequestType.GetChargingColor)
                mainActivity.sendRequest(request)
            } else {
                // The screen is usable at once, and the switches stay disabled because their
                // values are null.
                status.initialRead = false
            }
        }

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)
        // Runs before any reply arrives: with initialRead true the value rows are INVISIBLE and
        // the buttons are disabled until the serial number reply.
        updateView()
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Status is written before super so it goes into the same outState the framework saves.
        status.saveToBundle(outState)
        super.onSaveInstanceState(outState)
    }

    // MBH001マイクとの接続が切断された場合のイベント
    fun onDisconnected() {
        // Leaves this screen for the home screen once the microphone connection is gone.
        mainActivity.navigate(R.id.action_global_homeFragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Local cast because the mainActivity field is set later, in onCreate; this registration
        // makes dialog events reach onAlertDialogEvent.
        val mainActivity = context as MainActivity
        mainActivity.addAlertDialogListener(this)
    }

    override fun onDetach() {
        // Unregisters the listener that onAttach added, using the field set in onCreate.
        mainActivity.removeAlertDialogListener(this)
        super.onDetach()
    }

    // 画面表示を更新
    private fun updateView() {
        // updateView can be queued from the reply callbacks; if the fragment is no longer
        // attached, context is null and no view is touched.
        if (context == null) return

        // Both arrays are indexed by ChargingColor.id in the color row below, so their entries
        // follow those ids: id 0 is green, and id 5 is white.
        val imageList = arrayOf(
            R.drawable.mbh001_led_green,
            R.drawable.mbh001_led_blue,
            R.drawable.mbh001_led_cyan,
            R.drawable.mbh001_led_magenta,
            R.drawable.mbh001_led_yellow,
            R.drawable.mbh001_led_white)
        val textList = arrayOf(
            R.string.mbh001color_green,
            R.string.mbh001color_blue,
            R.string.mbh001color_cyan,
            R.string.mbh001color_magenta,
            R.string.mbh001color_yellow,
            R.string.mbh001color_white
        )

        val isFullMode = mainActivity.isMbh001FullMode()
        // INVISIBLE rather than GONE, so rows keep their place in the layout while the initial
        // read runs and do not jump when it ends.
        val visible = if (status.initialRead) View.INVISIBLE else View.VISIBLE

        // デバイス名
        deviceName.text = mainActivity.getDeviceName() ?: ""
        // A null device name from MainActivity is shown as empty text.
        deviceName.visibility = visible
        deviceNameNext.visibility = visible
        deviceNameButton.isEnabled = !status.initialRead

        // シリアル番号
        serialNumberText.text = status.serialNumber ?: ""
        serialNumberText.visibility = visible
        // Unlike the value texts, the whole serial number area depends on the mode and not on
        // initialRead.
        showView(serialNumberArea, isFullMode)  // 制限モードのときは非表示。

        // ファームウェア更新
        val firmwareUpdate = mainActivity.isFirmwareUpdateAvailable()
        // The banner appears only when an update is available and the initial read has finished.
        showView(firmwareUpdateButton, firmwareUpdate && !status.initialRead)

        // Text and tint are set in both cases, so the mark always matches the current availability
        // even while the banner is hidden.
        if (firmwareUpdate) {
            firmwareUpdateText.text = mainActivity.resources.getString(R.string.mbh001device_fwupdate_available)
            firmwareUpdateMark.imageTintList = mainActivity.resources.getColorStateList(R.color.fw_available, null)
        } else {
            firmwareUpdateText.text = mainActivity.resources.getString(R.string.mbh001device_fwupdate_latest)
            firmwareUpdateMark.imageTintList = mainActivity.resources.getColorStateList(R.color.fw_latest, null)
        }
        firmwareUpdateButton.isEnabled = !status.initialRead
        firmwareUpdateMark.visibility = visible
        firmwareUpdateText.visibility = visible
        firmwareUpdateNext.visibility = visible
        firmwareButton.isEnabled = !status.initialRead

        // A null timer (not yet read, or limited mode) falls through to else and shows empty text.
        autoPowerOffTimeText.text = when (status.autoPowerOffTime) {
            AutoPowerOffTime.NONE ->  mainActivity.resources.getString(R.string.mbh001poweroff_none)
            AutoPowerOffTime.MIN5 ->  mainActivity.resources.getString(R.string.mbh001poweroff_min5)
            AutoPowerOffTime.MIN10 ->  mainActivity.resources.getString(R.string.mbh001poweroff_min10)
            AutoPowerOffTime.MIN30 ->  mainActivity.resources.getString(R.string.mbh001poweroff_min30)
            AutoPowerOffTime.MIN60 ->  mainActivity.resources.getString(R.string.mbh001poweroff_min60)
            else -> ""
        }
        autoPowerOffTimeText.visibility = visible
        autoPowerOffTimeNext.visibility = visible
        autoPowerOffTimeButton.isEnabled = !status.initialRead

        // Setting isChecked fires onCheckedChanged; with the flag false that handler skips sending
        // a request. The flag is set back to true right after.
        updateMultipointFlag = false
        // A null value shows the switch as on but disabled. Example: before the multipoint reply,
        // multipoint is null, so isChecked is true and isEnabled is false.
        multipointSwitch.isChecked = status.multipoint ?: true
        multipointSwitch.isEnabled = status.multipoint != null
        multipointSwitch.visibility = visible
        updateMultipointFlag = true

        updateIntelligentMicFlag = false
        // Same guard and null handling as multipoint, for the intelligent mic switch.
        intelligentMicSwitch.isChecked = status.intelligentMic ?: true
        intelligentMicSwitch.isEnabled = status.intelligentMic != null
        intelligentMicSwitch.visibility = visible
        updateIntelligentMicFlag = true

        updateMuteReminderFlag = false
        // Same guard and null handling as multipoint, for the mute reminder switch.
        muteReminderSwitch.isChecked = status.muteReminder ?: true
        muteReminderSwitch.isEnabled = status.muteReminder != null
        muteReminderSwitch.visibility = visible
        updateMuteReminderFlag = true

        // With a known color, the image and label come from the arrays at index color.id; with a
        // null color, both are hidden.
        status.chargingColor?.let {
            colorImage.setImageResource(imageList[it.id])
            colorImage.visibility = View.VISIBLE
            colorText.text = mainActivity.resources.getString(textList[it.id])
            colorText.visibility = View.VISIBLE
        } ?: run {
            colorImage.visibility = View.INVISIBLE
            colorText.visibility = View.INVISIBLE
        }
        // During the initial read both are forced INVISIBLE even if the color has already arrived,
        // so all rows appear together when the read ends.
        if (status.initialRead) {
            colorImage.visibility = visible
            colorText.visibility = visible
        }
        colorNext.visibility = visible
        colorButton.isEnabled = !status.initialRead

        // The settings block follows the mode, as the serial number area does.
        showView(deviceSettingsArea, isFullMode)  // 制限モードのときは非表示。

        supportButton.isEnabled = !status.initialRead
        supportNext.visibility = visible

        unregisterButton.isEnabled = !status.initialRead
    }

    // LED点灯色ボタンを押したときの処理
    private fun onColorButtonClicked() {
        // The color screen is opened by navigation; a changed color arrives later through
        // onChargingColorObtained.
        mainActivity.navigate(R.id.action_mbh001DeviceFragment_to_mbh001ColorFragment)
    }

    // MainActivityから呼び出されるイベント。LED点灯色を読み出した場合
    fun onChargingColorObtained(color: ChargingColor?) {
        // A null color means the read failed; the chain stops here and the microphone is
        // disconnected.
        if (color == null) {
            Log.w("nwm", "Mbh001DeviceFragment.onChargingColorObtained: Failed to get charging color. Disconnecting.")
            mainActivity.disconnectMbh001()
        } else {
            status.chargingColor = color
            // First link of the chain: while initialRead is true the next read is sent instead of
            // redrawing, and after the chain a reply only redraws the screen.
            if (status.initialRead) {
                // 初期読み出し中は、続けて次の項目を読み出す。
                val request = Mbh001Request(Mbh001RequestType.GetMultipoint)
                mainActivity.sendRequest(request)
            } else {
                // それ以外の場合は画面表示を更新する。
                mainActivity.launchMain { updateView() }
            }
        }
    }

    // MainActivityから呼び出されるイベント。マルチポイントモードの読み出しを受け取った場合
    fun onMultipointObtained(enabled: Boolean?) {
        // Null means the read failed, which disconnects the microphone as for the color.
        if (enabled == null) {
            Log.w("nwm", "Mbh001DeviceFragment.onMultipointObtained: Failed to get multipoint status. Disconnecting.")
            mainActivity.disconnectMbh001()
        } else {
            status.multipoint = enabled
            // Second link: multipoint leads on to the auto power off time read.
            if (status.initialRead) {
                // 初期読み出し中は、続けて次の項目を読み出す。
                val request = Mbh001Request(Mbh001RequestType.GetAutoPowerOffTime)
                mainActivity.sendRequest(request)
            } else {
                // それ以外の場合は画面表示を更新する。
                mainActivity.launchMain { updateView() }
            }
        }
    }

    // MainActivityから呼び出されるイベント。マルチポイントモードの設定を行った場合
    fun onMultipointUpdated(result: Boolean) {
        // Only failure is handled; on success nothing changes, because onCheckedChanged has
        // already written the new value into status.
        if (!result) {
            Log.w("nwm", "Mbh001DeviceFragment.onMultipointUpdated: Failed to set multipoint status. Disconnecting.")
            mainActivity.disconnectMbh001()
        }
    }

    // 自動電源オフタイマーボタンを押したときの処理
    private fun onAutoPowerOffTimeButtonClicked() {
        // Navigates to the timer screen; a new value comes back through
        // onAutoPowerOffTimeObtained.
        mainActivity.navigate(R.id.action_mbh001DeviceFragment_to_mbh001AutoPowerOffTimeFragment)
    }

    // MainActivityから呼び出されるイベント。自動電源オフタイマーの読み出しを受け取った場合
    fun onAutoPowerOffTimeObtained(autoPowerOffTime: AutoPowerOffTime?) {
        // Null means the read failed, which disconnects the microphone.
        if (autoPowerOffTime == null) {
            Log.w("nwm", "Mbh001DeviceFragment.onAutoPowerOffTimeObtained: Failed to get auto power off time. Disconnecting.")
            mainActivity.disconnectMbh001()
        } else {
            status.autoPowerOffTime = autoPowerOffTime
            // Third link: the timer leads on to the intelligent mic read.
            if (status.initialRead) {
                // 初期読み出し中は、続けて次の項目を読み出す。
                val request = Mbh001Request(Mbh001RequestType.GetIntelligentMic)
                mainActivity.sendRequest(request)
            } else {
                // それ以外の場合は画面表示を更新する。
                mainActivity.launchMain { updateView() }
            }
        }
    }

    // MainActivityから呼び出されるイベント。スマートマイク機能の読み出しを受け取った場合
    fun onIntelligentMicObtained(enabled: Boolean?) {
        // Null means the read failed, which disconnects the microphone.
        if (enabled == null) {
            Log.w("nwm", "Mbh001DeviceFragment.onIntelligentMicObtained: Failed to get intelligent mic status. Disconnecting.")
            mainActivity.disconnectMbh001()
        } else {
            status.intelligentMic = enabled
            // Fourth link: intelligent mic leads on to the mute reminder read.
            if (status.initialRead) {
                // 初期読み出し中は、続けて次の項目を読み出す。
                val request = Mbh001Request(Mbh001RequestType.GetMuteReminderPrompt)
                mainActivity.sendRequest(request)
            } else {
                // それ以外の場合は画面表示を更新する。
                mainActivity.launchMain { updateView() }
            }
        }
    }

    // MainActivityから呼び出されるイベント。スマートマイク機能の設定を行った場合
    fun onIntelligentMicUpdated(result: Boolean) {
        // Success needs no action, because status already holds the value the switch sent.
        if (!result) {
            Log.w("nwm", "Mbh001DeviceFragment.onIntelligentMicUpdated: Failed to set intelligent mic status. Disconnecting.")
            mainActivity.disconnectMbh001()
        }
    }

    // MainActivityから呼び出されるイベント。ミュートモード状態お知らせプロンプトの読み出しを受け取った場合
    fun onMuteReminderObtained(enabled: Boolean?) {
        // Null means the read failed, which disconnects the microphone.
        if (enabled == null) {
            Log.w("nwm", "Mbh001DeviceFragment.onMuteReminderObtained: Failed to get mute reminder status. Disconnecting.")
            mainActivity.disconnectMbh001()
        } else {
            status.muteReminder = enabled
            // Fifth link: mute reminder leads on to the serial number read.
            if (status.initialRead) {
                // 初期読み出し中は、続けて次の項目を読み出す。
                val request = Mbh001Request(Mbh001RequestType.GetSerialNumber)
                mainActivity.sendRequest(request)
            } else {
                // それ以外の場合は画面表示を更新する。
                mainActivity.launchMain { updateView() }
            }
        }
    }

    // MainActivityから呼び出されるイベント。ミュートモード状態お知らせプロンプトの設定を行った場合
    fun onMuteReminderUpdated(result: Boolean) {
        // As for the other Set replies, only a failed write is handled, by disconnecting the
        // microphone.
        if (!result) {
            Log.w("nwm", "Mbh001DeviceFragment.onMuteReminderUpdated: Failed to set mute reminder status. Disconnecting.")
            mainActivity.disconnectMbh001()
        }
    }

    // MainActivityから呼び出されるイベント。シリアル番号の取得を行った場合
    fun onSerialNumberObtained(serialNumber: String?) {
        // Last link of the chain, so it always redraws the screen, whether or not the initial read
        // was running.
        if (serialNumber == null) {
            Log.w("nwm", "Mbh001DeviceFragment.onSerialNumberObtained: Failed to get serial number. Disconnecting.")
            mainActivity.disconnectMbh001()
        } else {
            status.serialNumber = serialNumber
            // Clearing the flag makes the next updateView show every row and enable the buttons.
            if (status.initialRead) {
                // 初期読み出しはここで完了。
                status.initialRead = false
            }
            // The view refresh goes through launchMain.
            mainActivity.launchMain { updateView() }
        }
    }

    // updateView()からスイッチを設定する間はfalseにする。
    // falseのときスイッチ切り替えイベントを無視する。
    private var updateMultipointFlag = true

    // updateView()からスイッチを設定する間はfalseにする。
    // falseのときスイッチ切り替えイベントを無視する。
    private var updateIntelligentMicFlag = true

    // updateView()からスイッチを設定する間はfalseにする。
    // falseのときスイッチ切り替えイベントを無視する。
    private var updateMuteReminderFlag = true

    // トグルスイッチを押したときの処理
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The switch is compared by identity with the three fields; a switch that is none of them
        // is only logged.
        when (buttonView) {
            multipointSwitch -> {
                // updateView()からのスイッチ設定でない場合のみマイクに設定する。
                if (updateMultipointFlag) {
                    // Status is updated before the request is sent, so a redraw or saved state
                    // shows the new value at once; a failed write then disconnects through
                    // onMultipointUpdated.
                    status.multipoint = isChecked
                    val request = Mbh001Request(Mbh001RequestType.SetMultipoint, arg = isChecked)
                    mainActivity.sendRequest(request)
                }
            }
            intelligentMicSwitch -> {
                // updateView()からのスイッチ設定でない場合のみマイクに設定する。
                if (updateIntelligentMicFlag) {
                    // Same pattern as multipoint: optimistic status update, then the Set request,
                    // checked in onIntelligentMicUpdated.
                    status.intelligentMic = isChecked
                    val request = Mbh001Request(Mbh001RequestType.SetIntelligentMic, arg = isChecked)
                    mainActivity.sendRequest(request)
                }
            }
            muteReminderSwitch -> {
                // updateView()からのスイッチ設定でない場合のみマイクに設定する。
                if (updateMuteReminderFlag) {
                    // Same pattern again; the result is checked in onMuteReminderUpdated.
                    status.muteReminder = isChecked
                    val request = Mbh001Request(
                        Mbh001RequestType.SetMuteReminderPrompt,
                        arg = isChecked
                    )
                    mainActivity.sendRequest(request)
                }
            }
            else -> Log.w("nwm", "Mbh001DeviceFragment.onCheckedChanged: Invalid switch control: $buttonView")
        }
    }

    // ファームウェア更新ボタンを押したときの処理
    private fun onFirmwareButtonClicked() {
        // Shared by the update banner and the firmware row.
        mainActivity.navigate(R.id.action_mbh001DeviceFragment_to_mbh001FirmwareFragment)
    }

    // デバイス名の表示名称ボタンを押したときの処理
    private fun onDeviceNameButtonClicked() {
        // The name shown here is read again from MainActivity.getDeviceName on the next
        // updateView.
        mainActivity.navigate(R.id.action_mbh001DeviceFragment_to_mbh001DeviceNameFragment)
    }

    // Mbh001を登録解除するボタンを押したときの処理
    private fun onUnregisterButtonClicked() {
        // ダイアログを表示する。Yesを選択したら実際に登録解除。
        val alertDialog = DeleteDeviceDialog()
        // The user's choice is delivered to onAlertDialogEvent, because onAttach registered this
        // fragment as a dialog listener.
        alertDialog.show(mainActivity)
    }

    // サポートボタンを押したときの処理
    private fun onSupportButtonClicked() {
        // Webページを開く
        val intent = Intent(Intent.ACTION_VIEW)
        // The support page address comes from a string resource and is opened by any app that
        // handles ACTION_VIEW for it.
        intent.data = Uri.parse(mainActivity.resources.getString(R.string.mbh001device_support_url))
        startActivity(intent)
    }

    // Mbh001を登録解除するダイアログでのイベント
    override fun onAlertDialogEvent(dialogTag: String, eventType: AlertDialogFragment.EventType): Boolean {
        // Only events from the delete dialog are handled, and the tag is matched as a literal
        // string. true is returned for its two buttons, and false for every other tag or event
        // type.
        if (dialogTag == "DeleteDeviceDialog") {
            when (eventType) {
                AlertDialogFragment.EventType.PositiveButtonClicked -> {
                    // MBH001を削除する。接続中デバイスがない場合は何もしない。
                    val deviceAddress = mainActivity.getConnectedDevice()?.toString() ?: return true
                    // The device to delete is identified by the last device type id together with
                    // the connected device's address string.
                    val deviceInfoID = DeviceInfoID(mainActivity.getLastDeviceTypeID().id, deviceAddress)
                    mainActivity.deleteDevice(deviceInfoID)
                    return true
                }
                AlertDialogFragment.EventType.NegativeButtonClicked -> {
                    return true
                }
                else -> Unit
            }
        }

        // Not handled here, so other listeners may receive the event.
        return false
    }
}
