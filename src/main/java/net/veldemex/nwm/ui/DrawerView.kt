/*
 * Fills a navigation drawer's header with up to five remembered devices, the status of the most
 * recent one and an unread-news mark, and turns taps on its buttons into navigation or connection
 * requests on the hosting MainActivity. onCreate must run first: it finds the header views, stores
 * them in fields, wires the click listeners and sets the flag that updateView checks before
 * touching any field. updateView pulls the device list, last device type, connection state and
 * news count from the activity and pushes them into the views, handing each slot to updateDevice.
 * The click handlers read the device list again at tap time, so a slot acts on the list as it is
 * then, not as it was last drawn.
 */
package net.veldemex.nwm.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.navigation.NavigationView

import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.auth.Authenticator
import net.veldemex.nwm.data.DeviceInfoID
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.util.MacAddress
import net.veldemex.nwm.util.getThemeColor
import net.veldemex.nwm.util.showView

//
// Drawerレイアウトのレイアウトクラス
//
class DrawerView: NavigationView {
    companion object {
        /**
         * Prefix for the messages logged under the "nwm" tag, so each line shows which class and
         * handler produced it.
         */
        const val CTAG = "DrawerView"                       // ログ出力文字列
    }

    // CONSTRUCTOR
    constructor(context: Context) : super(context)
    /**
     * Layout inflation uses this constructor when the drawer is declared in XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    //
    // 保持しておくViewの参照
    //
    private var initialized = false                         // 初期化完了したかどうか
    /**
     * Kept so updateDevice can look up a user-set name for each remembered device.
     */
    private lateinit var authenticator: Authenticator       // 認証部

    /**
     * Only shown or hidden; the unread count itself is never displayed.
     */
    private lateinit var unreadNews: View                   // 未読ニュースマーク
    /**
     * These four arrays hold five entries each and are indexed by slot number minus one, so slot 1
     * is index 0.
     */
    private lateinit var myDeviceArea: Array<View>          // MyDevice一覧部
    private lateinit var myDeviceDivider: Array<View>       // MyDeviceの各欄のの区切り線
    private lateinit var myDeviceImage: Array<ImageView>    // MyDeviceの各欄の画像
    private lateinit var myDeviceName: Array<TextView>      // MyDeviceの各欄の名前
    /**
     * The connected mark, disconnected mark, status text and button all describe only the most
     * recent device, not the five slots.
     */
    private lateinit var myDeviceConnected: View            // MyDevice接続済みマーク
    private lateinit var myDeviceDisconnected: View         // MyDevice未接続マーク
    private lateinit var myDeviceStatus: TextView           // MyDevice接続状態
    private lateinit var myDeviceButton: ImageView          // MyDeviceボタン


    // Viewの生成。初期化処理
    fun onCreate(auth: Authenticator): Boolean {
        // The header views are reachable through the NavigationView only after its first layout,
        // so they are looked up in the header; while there is no header yet, false asks for a retry.
        val header = getHeaderView(0) ?: return false
        // Shadows View.findViewById so every lookup below searches the header view rather than the
        // NavigationView's own hierarchy.
        fun <T : View> findViewById(id: Int): T = header.findViewById(id)

        // テーマカラー(背景色)を設定
        getThemeColor(context, R.attr.nwmBackgroundColor2)?.let{
            // Runs only when the theme attribute resolves to a colour; otherwise the default
            // background stays.
            setBackgroundColor(it)
        }

        // 認証を保持
        authenticator = auth

        // 閉じるボタンに、クリック時の処理を設定
        findViewById<View>(R.id.drawer_close_button).setOnClickListener {
            // Closing is delegated to the activity; nothing happens if the context is not a
            // MainActivity.
            onCloseButtonClicked()
        }
        // MyDeviceボタンに、クリック時の処理を設定
        findViewById<View>(R.id.drawer_device1_button).setOnClickListener {
            // Slot numbers are 1-based and match the device1 to device5 ids; onDeviceButtonClicked
            // treats slot 1 differently from slots 2 to 5.
            onDeviceButtonClicked(1)
        }
        findViewById<View>(R.id.drawer_device2_button).setOnClickListener {
            onDeviceButtonClicked(2)
        }
        findViewById<View>(R.id.drawer_device3_button).setOnClickListener {
            onDeviceButtonClicked(3)
        }
        findViewById<View>(R.id.drawer_device4_button).setOnClickListener {
            onDeviceButtonClicked(4)
        }
        findViewById<View>(R.id.drawer_device5_button).setOnClickListener {
            onDeviceButtonClicked(5)
        }
        // 新規ペアリングに、クリック時の処理を設定
        findViewById<View>(R.id.drawer_new_pairing_button).setOnClickListener {
            // The remaining header buttons each move to a screen by first returning home, so the
            // target is reached from the same starting point whichever screen is open.
            onNewPairingButtonClicked()
        }
        findViewById<View>(R.id.drawer_news_button).setOnClickListener {
            onNewsButtonClicked()
        }
        findViewById<View>(R.id.drawer_app_settings_button).setOnClickListener {
            onAppSettingsButtonClicked()
        }
        findViewById<View>(R.id.drawer_inquiry_button).setOnClickListener {
            onInquiryButtonClicked()
        }

        // 未読ニュースマーク
        unreadNews = findViewById(R.id.drawer_unread_news)

        // MyDevice一覧部
        this.myDeviceArea = arrayOf(
            findViewById<View>(R.id.drawer_device1_button),
            findViewById<View>(R.id.drawer_device2_button),
            findViewById<View>(R.id.drawer_device3_button),
            findViewById<View>(R.id.drawer_device4_button),
            findViewById<View>(R.id.drawer_device5_button),
        )
        // MyDeviceの各欄の区切り線
        this.myDeviceDivider = arrayOf(
            findViewById<View>(R.id.drawer_device1_divider),
            findViewById<View>(R.id.drawer_device2_divider),
            findViewById<View>(R.id.drawer_device3_divider),
            findViewById<View>(R.id.drawer_device4_divider),
            findViewById<View>(R.id.drawer_device5_divider),
        )
        // MyDeviceの各欄の画像
        this.myDeviceImage = arrayOf(
            findViewById<ImageView>(R.id.drawer_mydevice1_image),
            findViewById<ImageView>(R.id.drawer_mydevice2_image),
            findViewById<ImageView>(R.id.drawer_mydevice3_image),
            findViewById<ImageView>(R.id.drawer_mydevice4_image),
            findViewById<ImageView>(R.id.drawer_mydevice5_image)
        )
        // MyDeviceの各欄の名前
        this.myDeviceName = arrayOf(
            findViewById<TextView>(R.id.drawer_mydevice1_name),
            findViewById<TextView>(R.id.drawer_mydevice2_name),
            findViewById<TextView>(R.id.drawer_mydevice3_name),
            findViewById<TextView>(R.id.drawer_mydevice4_name),
            findViewById<TextView>(R.id.drawer_mydevice5_name),
        )
        // MyDevice接続中マーク
        this.myDeviceConnected = findViewById<View>(R.id.drawer_mydevice_connected)
        // MyDevice未接続マーク
        this.myDeviceDisconnected = findViewById<View>(R.id.drawer_mydevice_disconnected)
        // MyDevice接続状態
        this.myDeviceStatus = findViewById<TextView>(R.id.drawer_mydevice_status)
        // MyDeviceボタン
        this.myDeviceButton = findViewById<ImageView>(R.id.drawer_mydevice_button)

        // 初期化完了
        initialized = true

        // 各種情報を更新
        updateView()

        // Returning true tells the caller the lookups succeeded and the first refresh has run, so
        // no retry is needed.
        return true
    }


    // Viewの更新
    fun updateView() {
        // Before onCreate succeeds the lateinit view fields are unset, and reading them would
        // throw, so early calls are ignored.
        if (!initialized) return

        // The drawer must live in a MainActivity context; every state value below comes from it.
        val connectedDeviceList = ((context as MainActivity).getLastConnectedDeviceList())

        // MyDevice一覧の各欄の画像を更新
        for (deviceNo in 1..5) {
            // Example: with two remembered devices, slots 1 and 2 get their entries and slots 3 to
            // 5 get NONE, which hides them; an empty list still passes NONE to slot 1, which stays
            // visible as a placeholder.
            if (deviceNo <= connectedDeviceList.size) {
                updateDevice(deviceNo, connectedDeviceList[deviceNo-1].first, connectedDeviceList[deviceNo-1].second)
            }
            else {
                updateDevice(deviceNo, DeviceTypeID.NONE, null)
            }
        }


        // 前回接続したデバイスの種類ID
        val deviceTypeID = (context as MainActivity).getLastDeviceTypeID()

        // NONE means no device has been used before, so the status area is blanked instead of
        // showing connected or disconnected.
        if (deviceTypeID == DeviceTypeID.NONE) {
            // 接続なし

            // MyDevice接続状態を更新
            myDeviceConnected.visibility = INVISIBLE
            myDeviceDisconnected.visibility = INVISIBLE
            myDeviceStatus.text = ""
            // INVISIBLE rather than GONE keeps the space these views occupy, so the layout does
            // not shift.
            myDeviceButton.visibility = INVISIBLE
        }
        else {
            // ＭｙＤＥｖｉｃｅあり

            // 現在接続中のデバイス
            var connectedDevice = (context as MainActivity).getConnectedDevice()

            // ＭＢＨ００１の接続状態
            val connectedMbh001Status = (context as MainActivity).isMbh001Connected()


            // Counts as connected when a device object exists and, if the last device is an
            // MBH001, that MBH001 also reports connected; a non-MBH001 type needs only the device
            // object.
            if (connectedDevice != null && (!deviceTypeID.isMbh001 || connectedMbh001Status)) {
                // ＭｙＤＥｖｉｃｅとの接続中

                // MyDevice接続状態を更新
                myDeviceConnected.visibility = VISIBLE
                myDeviceDisconnected.visibility = INVISIBLE
                // An available firmware update replaces the plain connected text, so the user sees
                // it without opening the device screen.
                myDeviceStatus.text = resources.getString(if ((context as MainActivity).isFirmwareUpdateAvailable()) R.string.drawer_fwupdate_available else R.string.drawer_connected)
                myDeviceButton.visibility = VISIBLE
            }
            else {
                // 未接続

                // MyDevice接続状態を更新
                myDeviceConnected.visibility = INVISIBLE
                myDeviceDisconnected.visibility = VISIBLE
                // Shown whenever a previous device exists but the condition above fails, including
                // a device object that is present while its MBH001 link is down.
                myDeviceStatus.text = resources.getString(R.string.drawer_unconnected)
                myDeviceButton.visibility = INVISIBLE
            }
        }

        // 未読ニュース情報を更新
        setUnreadNewsCount((context as MainActivity).getUnreadNewsCount())
    }


    private fun updateDevice(deviceNo: Int, deviceTypeID: DeviceTypeID, macAddress: MacAddress?) {
        // Guards the array index: only slots 1 to 5 are valid, and anything else is ignored.
        if (deviceNo < 1 || 6 <= deviceNo) return

        // 表示非表示設定
        val showStatus = (deviceNo == 1 || deviceTypeID != DeviceTypeID.NONE)
        // Slot 1 is always shown, while the other slots appear only when they hold a device.
        showView(myDeviceArea[deviceNo-1], showStatus)
        showView(myDeviceDivider[deviceNo-1], showStatus)

        // Hidden slots keep their old image and name, since nothing is reset for them.
        if (! showStatus)   return

        // 接続情報画像を設定
        when (deviceTypeID) {
            // This branch can only be reached for slot 1, because other empty slots return above,
            // so index 0 is the slot's own index.
            DeviceTypeID.NONE -> {
                myDeviceImage[0].setImageResource(R.drawable.mydevice_none)
                myDeviceName[0].setText("")
            }
            // The two MBH001 colours share the name logic and differ only in image and in the type
            // id used for the name lookup.
            DeviceTypeID.MBH001_BLACK -> {
                myDeviceImage[deviceNo-1].setImageResource(R.drawable.mydevice_mbh001_darkgray)

                val devicetypename = resources.getString(R.string.devicetypename_mbh001)

                // Without an address there is no key for a stored name, so the generic type name
                // is used.
                if (macAddress == null) {
                    myDeviceName[deviceNo-1].setText(devicetypename)
                }
                else {
                    // Names are stored per type id and address string; a null result falls back to
                    // the type name on the next line.
                    val devicename = authenticator.getDeviceName(DeviceInfoID(DeviceTypeID.MBH001_BLACK.id, macAddress.toString()))
                    myDeviceName[deviceNo-1].setText(if (devicename == null) devicetypename else devicename)
                }
            }
            DeviceTypeID.MBH001_GRAY -> {
                myDeviceImage[deviceNo-1].setImageResource(R.drawable.mydevice_mbh001_lightgray)

                val devicetypename = resources.getString(R.string.devicetypename_mbh001)

                if (macAddress == null) {
                    myDeviceName[deviceNo-1].setText(devicetypename)
                }
                else {
                    val devicename = authenticator.getDeviceName(DeviceInfoID(DeviceTypeID.MBH001_GRAY.id, macAddress.toString()))
                    myDeviceName[deviceNo-1].setText(if (devicename == null) devicetypename else devicename)
                }
            }
            else -> {}
        }
    }


    // 閉じるボタンクリック時の処理
    private fun onCloseButtonClicked()
    {
        // ログ
        Log.i("nwm", "${CTAG}.onCloseButtonClicked")

        // 表示画面ルートから、DrawerLayoutを閉じる
        (context as? MainActivity)?.closeDrawer()
    }

    // デバイスボタンクリック時の処理
    private fun onDeviceButtonClicked(no: Int)
    {
        // ログ
        Log.i("nwm", "${CTAG}.onDeviceButtonClicked: deviceNo=${no}")

        // 接続済みデバイスのリスト
        val connectedDeviceList = ((context as MainActivity).getLastConnectedDeviceList())

        // Slot 1 is the most recent device, so a tap there either opens it or connects to it;
        // slots 2 to 5 always ask to connect.
        if (no == 1) {
            if (connectedDeviceList.isNotEmpty()) {
                // While some device is connected, slot 1 only opens the MBH001 screen; any other
                // connected case does nothing, so no second connection is started.
                if ((context as MainActivity).getConnectedDevice() != null) {
                    // 接続済みデバイスリスト
                    ((context as? MainActivity))?.let{activity->
                        // デバイスタイプID
                        val deviceTypeID = connectedDeviceList[0].first

                        // Requires both that slot 1 holds an MBH001 and that the MBH001 link is
                        // up, matching the connected test in updateView.
                        if (deviceTypeID.isMbh001 && ((context as MainActivity).isMbh001Connected())) {
                            // MBH001がすでに接続されている場合には、そのデバイスのフラグメントへ遷移

                            // ホーム画面に移動
                            activity.navigate(R.id.action_global_homeFragment)

                            // デバイスフラグメントに移動
                            activity.navigate(R.id.action_homeFragment_to_mbh001DeviceFragment)
                        }
                    }
                }
                else {
                    ((context as? MainActivity))?.let{activity->
                        activity.goToHomeAndConnect(connectedDeviceList[0].first, connectedDeviceList[0].second)
                    }
                }
            }
        }
        else if (2 <= no && no < 6) {
            // A slot past the end of the list does nothing; for example, with three entries, taps
            // on slots 4 and 5 are ignored.
            if (no <= connectedDeviceList.size) {
                (context as MainActivity).let{activity->
                    activity.goToHomeAndConnect(connectedDeviceList[no-1].first, connectedDeviceList[no-1].second)
                }
            }
        }
    }

    // 新規ペアリングボタンクリック時の処理
    private fun onNewPairingButtonClicked()
    {
        // ログ
        Log.i("nwm", "${CTAG}.onNewPairingButtonClicked")

        // ホーム画面に移動
        ((context as? MainActivity))?.navigate(R.id.action_global_homeFragment)

        // 新しいデバイスとの接続画面に移動
        ((context as? MainActivity))?.navigate(R.id.action_homeFragment_to_deviceSelectionFragment)
    }

    // ニュースボタンクリック時の処理
    private fun onNewsButtonClicked()
    {
        // ログ
        Log.i("nwm", "${CTAG}.onNewsButtonClicked")

        // ホーム画面に移動
        ((context as? MainActivity))?.navigate(R.id.action_global_homeFragment)

        ((context as? MainActivity))?.navigate(R.id.action_homeFragment_to_newsListFragment)
    }

    // アプリ設定ボタンクリック時の処理
    private fun onAppSettingsButtonClicked()
    {
        // ログ
        Log.i("nwm", "${CTAG}.onAppSettingsButtonClicked")

        // ホーム画面に移動
        ((context as? MainActivity))?.navigate(R.id.action_global_homeFragment)

        ((context as? MainActivity))?.navigate(R.id.action_homeFragment_to_appSettingsFragment)
    }

    // お問い合わせボタンクリック時の処理
    private fun onInquiryButtonClicked()
    {
        // ログ
        Log.i("nwm", "${CTAG}.onInquiryButtonClicked")

        // ホーム画面に移動
        ((context as? MainActivity))?.navigate(R.id.action_global_homeFragment)

        // ブラウザ起動
        val intent = Intent(Intent.ACTION_VIEW);
        // The address comes from a string resource and is opened through ACTION_VIEW by whatever
        // app handles it.
        intent.data = Uri.parse(resources.getString(R.string.drawer_inquiry_url))
        // Home navigation happens before this, so on returning from the browser the app is on its
        // home screen.
        context.startActivity(intent)
    }

    // 未読ニュースのマーク設定
    private fun setUnreadNewsCount(count: Int)
    {
        // Zero or any negative count hides the mark; any positive count shows it.
        if (count < 1) {
            unreadNews.visibility = INVISIBLE
        } else {
            unreadNews.visibility = VISIBLE
        }
    }
}
