/*
 * Shows the home screen, which holds either a panel with no device type or an MBH001 panel, based
 * on the last device type the hosting MainActivity reports. update() is the single refresh point:
 * it picks the panel, sets the device image and title, and hands connection state to updateMBH001,
 * which enables buttons and, when a device is connected, requests the battery level. MainActivity
 * calls back through onConnectionSucceeded, onConnectionFailed and onMbh001BatteryLevelObtained,
 * and each of these redraws the views. connect() checks Bluetooth through BTEnabler, bonds if
 * needed, then asks the activity to connect and sets connectionRequest, which those callbacks read
 * and clear. Every view field is lateinit, so nothing that touches the views may run before
 * onCreateView has bound them.
 */
package net.veldemex.nwm.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.bluetooth.BTEnabler
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType
import net.veldemex.nwm.util.MacAddress
import net.veldemex.nwm.util.showView

/**
 * ホーム画面フラグメント
 */
class HomeFragment : Fragment() {

    /**
     * Assigned in onCreateView by casting the context, so the host must be a MainActivity or that
     * cast throws ClassCastException; every other method reads it.
     */
    private lateinit var mainActivity: MainActivity

    /*- デバイスタイプなし領域*/
    private lateinit var layoutNoDeviceType: View
    private lateinit var pairingButton: Button

    /*- mbh001領域*/
    private lateinit var layoutMBH001: View
    private lateinit var mbh001BatteryImage: ImageView
    private lateinit var mbh001Bluetooth: ImageView
    private lateinit var mbh001BatteryPercent: TextView
    private lateinit var mbh001LayoutUnconnected: View
    private lateinit var mbh001ConnectButton: Button
    private lateinit var mbh001PairingButton: Button
    private lateinit var mbh001ConnectingIndicator: View
    private lateinit var mbh001SoundButtonArea: View
    private lateinit var mbh001SoundButton: Button
    private lateinit var mbh001OperationButtonArea: View
    private lateinit var mbh001OperationButton: Button
    private lateinit var mbh001Image: ImageView

    /**
     * Created in onCreate from the saved state and written back in onSaveInstanceState; connect()
     * dereferences it with !!, so it must exist by then.
     */
    private var btEnabler: BTEnabler? = null

    /**
     * True from a user-started connect() until the next success or failure callback; while true,
     * the connect and pairing buttons stay disabled, and the flag decides which toast those
     * callbacks show.
     */
    private var connectionRequest: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // BTEnabler is built from savedInstanceState before super.onCreate, so the saved Bluetooth
        // state is restored along with the fragment.
        btEnabler = BTEnabler(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("MissingPermission")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainActivity = context as MainActivity
        val ret = inflater.inflate(R.layout.fragment_home, container, false)

        /*- デバイスタイプなし関連*/
        layoutNoDeviceType = ret.findViewById(R.id.home_layout_nodevicetype)
        pairingButton = ret.findViewById(R.id.home_nodevice_pairing_button)

        /*- MBH001関連*/
        layoutMBH001 = ret.findViewById(R.id.home_layout_mbh001)
        mbh001BatteryImage = ret.findViewById(R.id.home_mbh001_battery_image)
        mbh001Bluetooth = ret.findViewById(R.id.home_mbh001_bluetooth)
        mbh001BatteryPercent = ret.findViewById(R.id.home_mbh001_battery_percent)
        mbh001LayoutUnconnected = ret.findViewById(R.id.home_mbh001_layout_unconnected)
        mbh001ConnectButton = ret.findViewById(R.id.home_mbh001_connect_button)
        mbh001PairingButton = ret.findViewById(R.id.home_mbh001_pairing_button)
        mbh001ConnectingIndicator = ret.findViewById(R.id.home_mbh001_connecting_indicator)
        mbh001SoundButtonArea = ret.findViewById(R.id.home_mbh001_sound_button_area)
        mbh001SoundButton = ret.findViewById(R.id.home_mbh001_sound_button)
        mbh001OperationButtonArea = ret.findViewById(R.id.home_mbh001_operation_button_area)
        mbh001OperationButton = ret.findViewById(R.id.home_mbh001_operation_button)
        mbh001Image = ret.findViewById(R.id.home_mbh001)

        /*- ボタン押下時の実装*/
        pairingButton.setOnClickListener{ onPairingButtonClicked() }
        mbh001ConnectButton.setOnClickListener{ onConnectButtonClicked() }
        mbh001PairingButton.setOnClickListener{ onPairingButtonClicked() }
        mbh001SoundButton.setOnClickListener{ onMbh001SoundButtonClicked() }
        mbh001OperationButton.setOnClickListener{ onMbh001OperationButtonClicked() }

        // While the home screen is shown, the activity allows the drawer to be swiped open and the
        // screen to rotate.
        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)

        // Runs only after every view above is bound, because update() and updateMBH001() write to
        // all of them.
        update()

        return ret
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the BTEnabler state in the same bundle that onCreate later passes back to its
        // constructor.
        btEnabler?.onSaveInstanceState(outState)
    }

    companion object {
        const val CTAG = "HomeFragment"
    }

    /**
     * 状態に応じた UI 更新を行う。
     */
    private fun update() {
        // Callbacks from the activity can arrive after the fragment is detached; returning here
        // avoids touching resources, which throws when there is no context.
        if (context == null) return
        Log.i("nwm", "HomeFragment.update")
        // 前回デバイスタイプ
        val deviceTypeID = mainActivity.getLastDeviceTypeID()
        // mbh001
        if (deviceTypeID.isMbh001) {
            val mbh001FullMode = mainActivity.isMbh001FullMode()
            // The black model gets the dark gray image, and any other MBH001 variant gets the
            // light gray one.
            if (deviceTypeID == DeviceTypeID.MBH001_BLACK) {
                mbh001Image.setImageResource(R.drawable.home_mbh001_darkgray)
            }
            else {
                mbh001Image.setImageResource(R.drawable.home_mbh001_lightgray)
            }
            // 選択状態切り替え
            layoutNoDeviceType.visibility = View.INVISIBLE
            layoutMBH001.visibility = View.VISIBLE
            // Hidden by default here; updateMBH001 shows it again whenever no device is connected.
            mbh001LayoutUnconnected.visibility = View.INVISIBLE
            // 情報更新
            val connectedDevice = mainActivity.getConnectedDevice()
            updateMBH001(mainActivity.getLastConnectedDevice(), connectedDevice, mbh001FullMode)

            mainActivity.setTitle(resources.getString(R.string.devicetypename_mbh001))
        }
        // デバイスタイプなし
        else {
            // 選択状態切り替え
            layoutNoDeviceType.visibility = View.VISIBLE
            layoutMBH001.visibility = View.INVISIBLE
            mbh001LayoutUnconnected.visibility = View.INVISIBLE

            mainActivity.setTitle(resources.getString(R.string.devicetypename_none))
        }
    }

    /**
     * MBH001 情報更新。
     */
    private fun updateMBH001(lastConnectedDevice: MacAddress?, connectedDevice: MacAddress?, fullMode: Boolean) {
        // 前回接続デバイスなし
        if (lastConnectedDevice == null) {
            // With no remembered device there is nothing to reconnect to, so only pairing is
            // offered, and only while no connect request is pending.
            mbh001LayoutUnconnected.visibility = View.VISIBLE
            mbh001ConnectButton.isEnabled = false
            mbh001PairingButton.isEnabled = !connectionRequest
            mbh001SoundButton.isEnabled = false
            mbh001OperationButton.isEnabled = false
            showView(mbh001ConnectingIndicator, false)
            showView(mbh001SoundButtonArea, true)
            showView(mbh001OperationButtonArea, true)
            // 切断時表示
            onMbh001BatteryLevelObtained(255)
        }
        // 前回接続デバイスあり
        else {
            // 前回接続デバイスある + 接続なし
            if (connectedDevice == null) {
                mbh001LayoutUnconnected.visibility = View.VISIBLE
                // A remembered device that is not connected can be reconnected or re-paired unless
                // a request is already in flight.
                mbh001ConnectButton.isEnabled = !connectionRequest
                mbh001PairingButton.isEnabled = !connectionRequest
                mbh001SoundButton.isEnabled = false
                mbh001OperationButton.isEnabled = false
                showView(mbh001ConnectingIndicator, false)
                showView(mbh001SoundButtonArea, true)
                showView(mbh001OperationButtonArea, true)
                // 切断時表示
                onMbh001BatteryLevelObtained(255)
            }
            // 前回接続デバイスある + 接続ある
            else {
                mbh001LayoutUnconnected.visibility = View.INVISIBLE

                // Sent on every update while connected; the answer comes back later through
                // onMbh001BatteryLevelObtained.
                mainActivity.sendRequest(Mbh001Request(Mbh001RequestType.GetBatteryLevel))

                mbh001ConnectButton.isEnabled = false
                mbh001PairingButton.isEnabled = false
                mbh001SoundButton.isEnabled = true
                mbh001OperationButton.isEnabled = true

                // A device address is present but the link is not ready yet, so a connecting
                // indicator replaces the sound and operation areas.
                if (!mainActivity.isMbh001Connected()) {
                    showView(mbh001ConnectingIndicator, true)
                    showView(mbh001SoundButtonArea, false)
                    showView(mbh001OperationButtonArea, false)
                }
                else {
                    showView(mbh001ConnectingIndicator, false)
                    // The sound area is shown only in full mode, while the operation area is
                    // always shown once connected.
                    showView(mbh001SoundButtonArea, fullMode)
                    showView(mbh001OperationButtonArea, true)
                }
            }
        }
    }

    /**
     * 接続成功通知。
     */
    fun onConnectionSucceeded() {
        // The success toast appears only for a connect the user started; clearing the flag lets
        // the next update re-enable the buttons.
        if (connectionRequest) {
            mainActivity.showToast(R.string.mainactivity_connected)
            connectionRequest = false
        }
        update()
    }

    /**
     * 接続失敗通知。
     */
    fun onConnectionFailed() {
        // Failure during a pending request means the connect attempt failed; without one, an
        // existing link was lost, so a disconnected toast is shown instead.
        if (connectionRequest) {
            mainActivity.showToast(R.string.mainactivity_connection_error)
            connectionRequest = false
        }
        else {
            mainActivity.showToast(R.string.mainactivity_disconnected)
        }
        update()
    }

    /**
     * MBH001 バッテリレベル取得通知。
     *
     * @param level バッテリレベル
     */
    fun onMbh001BatteryLevelObtained(level: Int) {
        // The text is built on the calling thread, while the three views are set inside the block
        // given to mainActivity.launchMain.
        val percentageText = getPercentageText(level)
        mainActivity.launchMain {
            mbh001BatteryImage.setImageResource(getBatteryImageId(level))
            mbh001Bluetooth.setImageResource(getBluetoothImageId(level))
            mbh001BatteryPercent.text = percentageText
        }
    }

    /**
     * 残量パーセントのテキストを取得。
     */
    private fun getPercentageText(batteryLevel: Int): String {
        // For example, 57 gives "57%", while 255 or -1 falls outside the range and gives the
        // no-percentage string.
        return if (batteryLevel in 0..100) {
            "$batteryLevel%"
        }
        else {
            mainActivity.resources.getString(R.string.home_no_percentage)
        }
    }

    /**
     * ペアリング・接続処理。
     * 指定したデバイスタイプ・デバイスを選択した状態にする。
     */
    private fun onConnectButtonClicked() {
        Log.i("nwm", "HomeFragment.onConnectButtonClicked")
        val deviceTypeId = mainActivity.getLastDeviceTypeID()
        val macAddress = mainActivity.getLastConnectedDevice()
        // Connecting needs both a device type other than NONE and a remembered address; otherwise
        // the tap does nothing.
        if (deviceTypeId != DeviceTypeID.NONE && macAddress != null) {
            connect(deviceTypeId, macAddress)
        }
    }

    fun connect(deviceTypeId: DeviceTypeID, macAddress: MacAddress) {
        Log.i("nwm", "HomeFragment.connect: deviceTypeId=$deviceTypeId, macAddress=$macAddress")
        // Hands BTEnabler the activity's Bluetooth object, which must be non-null here or !!
        // throws.
        btEnabler!!.setBluetooth(mainActivity.bluetooth!!)

        mainActivity.launchMain {
            // Bluetooth が利用可能か確認
            val enablerState = btEnabler!!.ensureAvailable()
            // Any result other than AVAILABLE shows a toast and stops before bonding or
            // connecting.
            if (enablerState != BTEnabler.State.AVAILABLE) {
                mainActivity.showToast(R.string.home_bt_not_available)
                return@launchMain
            }
            // ペアリング済み確認
            if (mainActivity.isBondedDevice(macAddress)) {
                Log.i("nwm", "HomeFragment.connect: Detected nwm device (already bonded): $macAddress")
            } else {
                // ペアリングする
                val btDevice = mainActivity.getBluetoothDevice(macAddress)!!
                // Per the Android API, true means bonding was started, not that it has finished;
                // false means it could not start, which aborts with a toast.
                val isBonded = btDevice.createBond()
                if (isBonded) {
                    Log.i("nwm", "HomeFragment.connect: Bonded nwm device: $macAddress")
                } else {
                    Log.w("nwm", "HomeFragment.connect: Bonding failed: $macAddress")
                    mainActivity.showToast(R.string.home_pairing_failed)
                    return@launchMain
                }
            }
            // 接続
            mainActivity.connect(deviceTypeId, macAddress)
            // Set after the activity is asked to connect, so the following update() disables the
            // connect and pairing buttons until a callback clears it.
            connectionRequest = true
            update()
        }
    }

    /**
     * ペアリングボタンをタップした時呼び出されます。
     */
    private fun onPairingButtonClicked() {
        Log.i("nwm", "HomeFragment.onPairingButtonClicked")
        // Both the no-device pairing button and the MBH001 pairing button lead to device
        // selection.
        mainActivity.navigate(R.id.action_homeFragment_to_deviceSelectionFragment)
    }

    /**
     * mbh001 のサウンドボタンをタップした時呼び出されます。
     */
    private fun onMbh001SoundButtonClicked() {
        Log.i("nwm", "HomeFragment.onMbh001SoundButtonClicked")
        mainActivity.navigate(R.id.action_homeFragment_to_mbh001SoundFragment)
    }

    /**
     * mbh001 の操作カスタマイズボタンをタップした時呼び出されます。
     */
    private fun onMbh001OperationButtonClicked() {
        Log.i("nwm", "HomeFragment.onMbh001OperationButtonClicked")
        mainActivity.navigate(R.id.action_homeFragment_to_mbh001OperationFragment)
    }

    // 電池レベル画像ID取得
    @DrawableRes
    private fun getBatteryImageId(batteryLevel: Int): Int {
        // Levels map to tens rounded up, so 45 gives battery_50; 0, negative values and 255 fall
        // through to battery_0.
        return when (batteryLevel) {
            in 1..10 -> R.drawable.battery_10
            in 11..20 -> R.drawable.battery_20
            in 21..30 -> R.drawable.battery_30
            in 31..40 -> R.drawable.battery_40
            in 41..50 -> R.drawable.battery_50
            in 51..60 -> R.drawable.battery_60
            in 61..70 -> R.drawable.battery_70
            in 71..80 -> R.drawable.battery_80
            in 81..90 -> R.drawable.battery_90
            in 91..100 -> R.drawable.battery_100
            else -> R.drawable.battery_0
        }
    }

    // Bluetooth アイコン画像ID取得
    @DrawableRes
    private fun getBluetoothImageId(batteryLevel: Int): Int {
        // Only 255, the value updateMBH001 passes when disconnected, shows the Bluetooth-off icon;
        // any other level, even an invalid one, shows it as on.
        return if (batteryLevel == 255) {
            R.drawable.bluetooth_off
        }
        else {
            R.drawable.bluetooth_on
        }
    }

}
