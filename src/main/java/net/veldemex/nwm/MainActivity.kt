package net.veldemex.nwm

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Surface
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Timer
import java.util.TimerTask
import net.veldemex.nwm.auth.Authenticator
import net.veldemex.nwm.bluetooth.Bluetooth
import net.veldemex.nwm.data.DeviceInfo
import net.veldemex.nwm.data.DeviceInfoID
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.data.UserInfo
import net.veldemex.nwm.dialog.AlertDialogFragment
import net.veldemex.nwm.dialog.AlertDialogListener
import net.veldemex.nwm.dialog.AppErrorDialog
import net.veldemex.nwm.dialog.EulaTextErrorDialog
import net.veldemex.nwm.dialog.EulaVersionErrorDialog
import net.veldemex.nwm.dialog.NoBluetoothDialog
import net.veldemex.nwm.finder.FinderConnection
import net.veldemex.nwm.finder.FinderError
import net.veldemex.nwm.mbh001.EqInfo
import net.veldemex.nwm.mbh001.Mbh001Connection
import net.veldemex.nwm.mbh001.Mbh001Event
import net.veldemex.nwm.mbh001.Mbh001EventType
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType
import net.veldemex.nwm.mbh001.ui.Mbh001AutoPowerOffTimeFragment
import net.veldemex.nwm.mbh001.ui.Mbh001ColorFragment
import net.veldemex.nwm.mbh001.ui.Mbh001DeviceFragment
import net.veldemex.nwm.mbh001.ui.Mbh001DeviceNameFragment
import net.veldemex.nwm.mbh001.ui.Mbh001FirmwareFragment
import net.veldemex.nwm.mbh001.ui.Mbh001FirmwareUpdateFragment
import net.veldemex.nwm.mbh001.ui.Mbh001FittingFragment
import net.veldemex.nwm.mbh001.ui.Mbh001OperationFragment
import net.veldemex.nwm.mbh001.ui.Mbh001SoundFragment
import net.veldemex.nwm.mbh001.ui.Mbh001UserEqFragment
import net.veldemex.nwm.restapi.Firmware
import net.veldemex.nwm.restapi.InfoType
import net.veldemex.nwm.restapi.News
import net.veldemex.nwm.restapi.getInfo
import net.veldemex.nwm.ui.DrawerView
import net.veldemex.nwm.ui.HomeFragment
import net.veldemex.nwm.util.MacAddress
import net.veldemex.nwm.util.NetworkObserver
import net.veldemex.nwm.util.byteArrayToHexString
import net.veldemex.nwm.util.parseDeviceTypeIdList
import net.veldemex.nwm.util.parseHexString
import net.veldemex.nwm.util.parseMacAddressList
import net.veldemex.nwm.util.parseVersion
import net.veldemex.nwm.util.versionToString

/**
 * Main activity.
 *
 * This activity manages the START, AGREEMENT and HOME layouts.
 * The HOME layout is managed by navigation.
 */
class MainActivity : AppCompatActivity(), AlertDialogListener, DisplayManager.DisplayListener {

    companion object {
        const val CTAG = "MainActivity"

        const val NEWS_TEST_MODE = false

        // Number of seconds of splash screen display.
        const val SPLASH_SCREEN_SECONDS = 1

        // The timeout duration in milliseconds of sendRequest().
        const val REQUEST_TIMEOUT_MS = 5000

        // The tag for the unique shared preferences.
        const val SHARED_PREFERENCES_NAME = "net.veldemex.nwm.preferences"
    }

    enum class Layout {
        START,      // net.veldemex.nwm.R.id.start_layout
        AGREEMENT,  // net.veldemex.nwm.R.id.agreement_layout
        HOME        // net.veldemex.nwm.R.id.drawer_layout
    }

    enum class State {
        INIT,               // Initialization
        START,              // Show Start layout
        AGREEMENT,          // Show Agreement layout
        HOME,               // Show Home layout
        EULA_VERSION_ERROR, // EULA version load error
        EULA_TEXT_ERROR,    // EULA text load error
    }

    enum class DeviceServiceState {
        NO_SERVICE,     // No nwm device service running
        CONNECTING,     // Connecting to the device
        INITIALIZING,   // Connected, obtaining the firmware revision and the device info
        CONNECTED,      // The initialization has been completed
    }

    internal class Status {
        companion object {
            // Keys for the saved instance state and the shared preferences.
            const val KEY_FIRST_BOOT                = "MainActivity_FirstBoot"
            const val KEY_CURRENT_STATE             = "MainActivity_CurrentState"
            const val KEY_LAYOUT_HISTORY            = "MainActivity_LayoutHistory"
            const val KEY_LAST_DEVICE_TYPE_ID       = "MainActivity_LastDeviceTypeID"
            const val KEY_LAST_CONNECTED_DEVICE     = "MainActivity_LastConnectedDevice"
            const val KEY_CONNECTED_DEVICE          = "MainActivity_ConnectedDevice"
            const val KEY_AGREED_EULA_VERSION       = "MainActivity_AgreedEulaVersion"
            const val KEY_AGREED_POLICY_VERSION     = "MainActivity_AgreedPolicyVersion"
            const val KEY_LATEST_EULA_VERSION       = "MainActivity_LatestEulaVersion"
            const val KEY_LATEST_POLICY_VERSION     = "MainActivity_LatestPolicyVersion"
            const val KEY_EULA_TEXT                 = "MainActivity_EulaText"
            const val KEY_POLICY_TEXT               = "MainActivity_PolicyText"
            const val KEY_AGREE_1ST                 = "MainActivity_Agree1st"
            const val KEY_EULA_CHECKED              = "MainActivity_EulaChecked"
            const val KEY_AGREE_BUTTON_ENABLED      = "MainActivity_AgreeButtonEnabled"
            const val KEY_CURRENT_FIRMWARE_VERSION  = "MainActivity_CurrentFirmwareVersion"
            const val KEY_LATEST_FIRMWARE_VERSION   = "MainActivity_LatestFirmwareVersion"
            const val KEY_UNREAD_NEWS_COUNT         = "MainActivity_UnreadNewsCount"
            const val KEY_TEST_MODE                 = "MainActivity_TestMode"
            const val KEY_FINDER_SERVICE_RUNNING    = "MainActivity_FinderServiceRunning"
            const val KEY_FINDER_DEVICE_TYPE_IDS    = "MainActivity_DeviceTypeIDs"
            const val KEY_DEVICE_SERVICE_STATUS     = "MainActivity_DeviceServiceStatus"
            const val KEY_MBH001_USER_EQ_NAME       = "MainActivity_MBH001UserEqName"
            const val KEY_MBH001_USER_EQ_INFO       = "MainActivity_MBH001UserEqInfo"
            const val KEY_MBH001_GATT_CONNECTED     = "MainActivity_MBH001GattConnected"
            const val KEY_MBH001_RACE_ENABLED       = "MainActivity_MBH001RaceEnabled"
        }

        var firstBoot = true
        var currentState = State.INIT
        var layoutHistory = mutableListOf<Layout>()
        var lastDeviceTypeId = listOf<DeviceTypeID>()
        var lastConnectedDevice = listOf<MacAddress>()
        var connectedDevice: MacAddress? = null
        var agreedEulaVersion: Int? = null
        var agreedPolicyVersion: Int? = null
        var latestEulaVersion: Int? = null
        var latestPolicyVersion: Int? = null
        var eulaText: String? = null
        var policyText: String? = null
        var agree1st = true
        var eulaChecked = false
        var agreeButtonEnabled = false
        var currentFirmwareVersion: Int? = null
        var latestFirmwareVersion: Int? = null
        var unreadNewsCount = 0
        var testMode = DeviceTypeID.NONE
        var finderServiceRunning = false
        var finderDeviceTypeIds = listOf<DeviceTypeID>()
        var deviceServiceStatus = DeviceServiceState.NO_SERVICE
        /**
         * The five user EQ slots are indexed 0 to 4 and stored under keys with the suffixes 1 to
         * 5.
         */
        var mbh001UserEqInfoArray = Array(5) { EqInfo.EQ_DEFAULT }
        var mbh001GattConnected = false
        var mbh001RaceEnabled = false

        fun loadFromBundle(bundle: Bundle?) {
            // A null bundle leaves every field at its default.
            if (bundle != null) {
                firstBoot = bundle.getBoolean(KEY_FIRST_BOOT, true)
                val currentStateStr = bundle.getString(KEY_CURRENT_STATE) ?: State.INIT.toString()
                currentState = try {
                    State.valueOf(currentStateStr)
                } catch (e: Exception) {
                    State.INIT
                }
                layoutHistory.clear()
                val layoutHistoryStr = bundle.getStringArray(KEY_LAYOUT_HISTORY) ?: arrayOf()
                // Unknown layout names are skipped, so a history holding an unknown entry loads
                // with that entry removed.
                layoutHistoryStr.forEach loop@{
                    val layout = try {
                        Layout.valueOf(it)
                    } catch (e: Exception) {
                        null
                    } ?: return@loop
                    layoutHistory.add(layout)
                }
                // The string "NONE" stands for an empty list; saveToBundle writes it when the list
                // is empty.
                val lastDeviceTypeIdStr = bundle.getString(KEY_LAST_DEVICE_TYPE_ID) ?: "NONE"
                lastDeviceTypeId = parseDeviceTypeIdList(lastDeviceTypeIdStr)
                val lastConnectedDeviceStr = bundle.getString(KEY_LAST_CONNECTED_DEVICE) ?: ""
                lastConnectedDevice = parseMacAddressList(lastConnectedDeviceStr)
                val connectedDeviceStr = bundle.getString(KEY_CONNECTED_DEVICE) ?: ""
                connectedDevice = try {
                    MacAddress.parse(connectedDeviceStr)
                } catch (e: Exception) {
                    null
                }
                agreedEulaVersion = getVersion(bundle, KEY_AGREED_EULA_VERSION)
                agreedPolicyVersion = getVersion(bundle, KEY_AGREED_POLICY_VERSION)
                latestEulaVersion = getVersion(bundle, KEY_LATEST_EULA_VERSION)
                latestPolicyVersion = getVersion(bundle, KEY_LATEST_POLICY_VERSION)
                eulaText = bundle.getString(KEY_EULA_TEXT, null)
                policyText = bundle.getString(KEY_POLICY_TEXT, null)
                agree1st = bundle.getBoolean(KEY_AGREE_1ST, true)
                eulaChecked = bundle.getBoolean(KEY_EULA_CHECKED, false)
                agreeButtonEnabled = bundle.getBoolean(KEY_AGREE_BUTTON_ENABLED, false)
                currentFirmwareVersion = getVersion(bundle, KEY_CURRENT_FIRMWARE_VERSION)
                latestFirmwareVersion = getVersion(bundle, KEY_LATEST_FIRMWARE_VERSION)
                unreadNewsCount = bundle.getInt(KEY_UNREAD_NEWS_COUNT, 0)
                testMode = DeviceTypeID.fromInt(bundle.getInt(KEY_TEST_MODE, 0))
                finderServiceRunning = bundle.getBoolean(KEY_FINDER_SERVICE_RUNNING, false)
                finderDeviceTypeIds = try {
                    // An empty string splits into one empty element, valueOf() throws, and the
                    // list becomes empty, which is also what an empty list saves as.
                    bundle.getString(KEY_FINDER_DEVICE_TYPE_IDS, "")!!.split(",").map { DeviceTypeID.valueOf(it) }
                } catch (e: Exception) {
                    listOf()
                }
                val deviceServiceStatusStr = bundle.getString(KEY_DEVICE_SERVICE_STATUS) ?: DeviceServiceState.NO_SERVICE.toString()
                deviceServiceStatus = try {
                    DeviceServiceState.valueOf(deviceServiceStatusStr)
                } catch (e: Exception) {
                    DeviceServiceState.NO_SERVICE
                }
                for (i in 0 until 5) {
                    val eqName = bundle.getString(KEY_MBH001_USER_EQ_NAME + (i + 1))
                    // A slot missing from the bundle gets an empty array; when parse() returns
                    // null, the slot falls back to EQ_DEFAULT.
                    val eqInfo = EqInfo.parse(
                        eqName,
                        bundle.getByteArray(KEY_MBH001_USER_EQ_INFO + (i + 1)) ?: byteArrayOf()
                    ) ?: EqInfo.EQ_DEFAULT
                    mbh001UserEqInfoArray[i] = eqInfo
                }
                mbh001GattConnected = bundle.getBoolean(KEY_MBH001_GATT_CONNECTED, false)
                mbh001RaceEnabled = bundle.getBoolean(KEY_MBH001_RACE_ENABLED, false)
            }
        }

        fun saveToBundle(bundle: Bundle) {
            bundle.putBoolean(KEY_FIRST_BOOT, firstBoot)
            bundle.putString(KEY_CURRENT_STATE, currentState.toString())
            val layoutHistoryStr = layoutHistory.map { it.toString() }.toTypedArray()
            bundle.putStringArray(KEY_LAYOUT_HISTORY, layoutHistoryStr)
            val lastDeviceTypeIdStr = if (lastDeviceTypeId.isEmpty()) {
                "NONE"
            } else {
                lastDeviceTypeId.joinToString(",", transform = SaveToBundleDeviceTypeName)
            }
            bundle.putString(KEY_LAST_DEVICE_TYPE_ID, lastDeviceTypeIdStr)
            val lastConnectedDeviceStr = lastConnectedDevice.joinToString(",", transform = SaveToBundleMacAddressName)
            bundle.putString(KEY_LAST_CONNECTED_DEVICE, lastConnectedDeviceStr)
            bundle.putString(KEY_CONNECTED_DEVICE, connectedDevice?.toString())
            putVersion(bundle, KEY_AGREED_EULA_VERSION, agreedEulaVersion)
            putVersion(bundle, KEY_AGREED_POLICY_VERSION, agreedPolicyVersion)
            putVersion(bundle, KEY_LATEST_EULA_VERSION, latestEulaVersion)
            putVersion(bundle, KEY_LATEST_POLICY_VERSION, latestPolicyVersion)
            bundle.putString(KEY_EULA_TEXT, eulaText)
            bundle.putString(KEY_POLICY_TEXT, policyText)
            bundle.putBoolean(KEY_AGREE_1ST, agree1st)
            bundle.putBoolean(KEY_EULA_CHECKED, eulaChecked)
            bundle.putBoolean(KEY_AGREE_BUTTON_ENABLED, agreeButtonEnabled)
            putVersion(bundle, KEY_CURRENT_FIRMWARE_VERSION, currentFirmwareVersion)
            putVersion(bundle, KEY_LATEST_FIRMWARE_VERSION, latestFirmwareVersion)
            bundle.putInt(KEY_UNREAD_NEWS_COUNT, unreadNewsCount)
            bundle.putInt(KEY_TEST_MODE, testMode.id)
            bundle.putBoolean(KEY_FINDER_SERVICE_RUNNING, finderServiceRunning)
            val finderDeviceTypeIdsStr = finderDeviceTypeIds.joinToString(",", transform = SaveToBundleFinderDeviceTypeName)
            bundle.putString(KEY_FINDER_DEVICE_TYPE_IDS, finderDeviceTypeIdsStr)
            bundle.putString(KEY_DEVICE_SERVICE_STATUS, deviceServiceStatus.toString())
            for (i in 0 until 5) {
                val eqInfo = mbh001UserEqInfoArray[i]
                if (eqInfo.name == null) {
                    bundle.remove(KEY_MBH001_USER_EQ_NAME + (i + 1))
                } else {
                    bundle.putString(KEY_MBH001_USER_EQ_NAME + (i + 1), eqInfo.name)
                }
                // Each EQ entry is written as exactly 15 bytes, and the same size is used for
                // preferences.
                val eqInfoBytes = ByteArray(15)
                eqInfo.toByteArray(eqInfoBytes, 0)
                bundle.putByteArray(KEY_MBH001_USER_EQ_INFO + (i + 1), eqInfoBytes)
            }
            bundle.putBoolean(KEY_MBH001_GATT_CONNECTED, mbh001GattConnected)
            bundle.putBoolean(KEY_MBH001_RACE_ENABLED, mbh001RaceEnabled)
        }

        fun loadFromPreferences(sharedPreferences: SharedPreferences) {
            val lastDeviceTypeIdStr = sharedPreferences.getString(KEY_LAST_DEVICE_TYPE_ID, "NONE")
            lastDeviceTypeId = parseDeviceTypeIdList(lastDeviceTypeIdStr ?: "NONE")
            val lastConnectedDeviceStr = sharedPreferences.getString(KEY_LAST_CONNECTED_DEVICE, "") ?: ""
            lastConnectedDevice = parseMacAddressList(lastConnectedDeviceStr)
            val connectedDeviceStr = sharedPreferences.getString(KEY_CONNECTED_DEVICE, "") ?: ""
            connectedDevice = try {
                MacAddress.parse(connectedDeviceStr)
            } catch (e: Exception) {
                null
            }
            agreedEulaVersion = getVersion(sharedPreferences, KEY_AGREED_EULA_VERSION)
            agreedPolicyVersion = getVersion(sharedPreferences, KEY_AGREED_POLICY_VERSION)
            eulaText = sharedPreferences.getString(KEY_EULA_TEXT, null)
            policyText = sharedPreferences.getString(KEY_POLICY_TEXT, null)
            // A stored value of the wrong type makes getInt() throw; it then falls back to 0.
            unreadNewsCount = try {
                sharedPreferences.getInt(KEY_UNREAD_NEWS_COUNT, 0)
            } catch (e: Exception) {
                0
            }
            testMode = DeviceTypeID.fromInt(
                try {
                    sharedPreferences.getInt(KEY_TEST_MODE, 0)
                } catch (e: Exception) {
                    0
                })
            for (i in 0 until 5) {
                val eqName = sharedPreferences.getString(KEY_MBH001_USER_EQ_NAME + (i + 1), null)
                val eqInfoStr = sharedPreferences.getString(KEY_MBH001_USER_EQ_INFO + (i + 1), null)
                val eqInfo = if (eqInfoStr != null) {
                    try {
                        EqInfo.parse(eqName, parseHexString(eqInfoStr))
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
                mbh001UserEqInfoArray[i] = eqInfo ?: EqInfo.EQ_DEFAULT
            }
        }

        fun saveToPreferences(sharedPreferences: SharedPreferences) {
            val editor = sharedPreferences.edit()
            // In test mode the device history is not written, so the placeholder test device never
            // replaces the real saved devices.
            if (testMode == DeviceTypeID.NONE) {
                val lastDeviceTypeIdStr = if (lastDeviceTypeId.isEmpty()) {
                    "NONE"
                } else {
                    lastDeviceTypeId.joinToString(",", transform = SaveToPreferencesDeviceTypeName)
                }
                editor.putString(KEY_LAST_DEVICE_TYPE_ID, lastDeviceTypeIdStr)
                val lastConnectedDeviceStr = lastConnectedDevice.joinToString(",", transform = SaveToPreferencesMacAddressName)
                editor.putString(KEY_LAST_CONNECTED_DEVICE, lastConnectedDeviceStr)
                editor.putString(KEY_CONNECTED_DEVICE, connectedDevice?.toString())
            }
            putVersion(editor, KEY_AGREED_EULA_VERSION, agreedEulaVersion)
            putVersion(editor, KEY_AGREED_POLICY_VERSION, agreedPolicyVersion)
            editor.putString(KEY_EULA_TEXT, eulaText)
            editor.putString(KEY_POLICY_TEXT, policyText)
            editor.putInt(KEY_UNREAD_NEWS_COUNT, unreadNewsCount)
            for (i in 0 until 5) {
                val eqInfo = mbh001UserEqInfoArray[i]
                if (eqInfo.name == null) {
                    editor.remove(KEY_MBH001_USER_EQ_NAME + (i + 1))
                } else {
                    editor.putString(KEY_MBH001_USER_EQ_NAME + (i + 1), eqInfo.name)
                }
                val eqInfoBytes = ByteArray(15)
                eqInfo.toByteArray(eqInfoBytes, 0)
                editor.putString(KEY_MBH001_USER_EQ_INFO + (i + 1), byteArrayToHexString(eqInfoBytes))
            }
            // commit() writes synchronously, so the values are on disk before the caller goes on,
            // such as before onNextButtonClicked() changes state.
            editor.commit()
        }

        /**
         * A version that is missing or cannot be parsed loads as null, the same as never agreed.
         */
        private fun getVersion(bundle: Bundle, key: String): Int? {
            return try {
                parseVersion(bundle.getString(key))
            } catch (e: Exception) {
                null
            }
        }

        private fun getVersion(sharedPreferences: SharedPreferences, key: String): Int? {
            return try {
                parseVersion(sharedPreferences.getString(key, null))
            } catch (e: Exception) {
                null
            }
        }

        private fun putVersion(bundle: Bundle, key: String, version: Int?) {
            if (version == null) {
                bundle.remove(key)
            } else {
                bundle.putString(key, versionToString(version))
            }
        }

        private fun putVersion(sharedPreferencesEditor: SharedPreferences.Editor, key: String, version: Int?) {
            if (version == null) {
                sharedPreferencesEditor.remove(key)
            } else {
                sharedPreferencesEditor.putString(key, versionToString(version))
            }
        }
    }

    // The application status.
    internal var status = Status()

    // The service connection to the FinderService.
    private val finderServiceConnection = FinderConnection(this)

    // The service connection to the Mbh001Service.
    private val mbh001ServiceConnection = Mbh001Connection(this, ::onDeviceServiceConnected, ::onDeviceServiceDisconnected)

    // The timer to fetch device service events.
    private var deviceServiceTimer: Timer? = null

    // The Bluetooth object.
    var bluetooth: Bluetooth? = null
        private set

    // The authentication object.
    internal lateinit var authenticator: Authenticator

    // The layouts.
    private lateinit var startLayout: View
    private lateinit var agreementLayout: View
    private lateinit var drawerLayout: DrawerLayout

    // The EULA and privacy pokicy texts.
    internal lateinit var eulaText: TextView
    internal lateinit var policyText: TextView

    // The buttons and images.
    private lateinit var startButton: Button
    private lateinit var agreementCheckImage: ImageView
    private lateinit var agreeButton: View
    private lateinit var nextButton: Button

    // The configuration for the ActionBar.
    private lateinit var appBarConfig: AppBarConfiguration

    // Whether the activity is closing (onStop() has been called).
    private var isClosing = false

    // The Navigation Controller and host fragment.
    private lateinit var navController: NavController
    private lateinit var navHostFragment: NavHostFragment

    // The drawer view.
    internal lateinit var drawerView: DrawerView

    // The title for the agreement layout.
    private lateinit var agreementTitle: TextView
    private lateinit var agreementMessage: TextView

    // The network observer.
    private var networkObserver = NetworkObserver()

    // The results of permission requests are passed to this launcher.
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) {
        // Call the callback and ignore the returned value.
        requestPermissionCallback?.invoke(it)
    }

    // The results of enabling the adapter are passed to this launcher.
    private val enableAdapterLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        // Call the callback and ignore the returned value.
        enableAdapterCallback?.invoke(it)
    }

    // The back button callback for handling the layout.
    internal val onBackLayoutCallback = BackLayoutCallback(this)

    // The callback for the result of permission requests.
    private var requestPermissionCallback: ((Map<String, Boolean>) -> Unit)? = null

    // The callback for the result of enabling the adapter.
    private var enableAdapterCallback: ((ActivityResult) -> Unit)? = null

    // The list of the alert dialog listener objects.
    private val alertDialogListeners = mutableListOf<AlertDialogListener>()

    // The scope of coroutines.
    private val mainScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        // This call must be made prior to super.onCreate().
        installSplashScreen().setKeepOnScreenCondition(AlwaysFalse)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val rootLayout = findViewById<View>(android.R.id.content)
        SplashScreenHelper(
            rootLayout,
            if (savedInstanceState == null) SPLASH_SCREEN_SECONDS else 0,
            null
        )

        // Get the host fragment and navigation controller.
        navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        // Get instances.
        startLayout = findViewById(R.id.start_layout)
        agreementLayout = findViewById(R.id.agreement_layout)
        agreementTitle = findViewById(R.id.agreement_title)
        agreementMessage = findViewById(R.id.agreement_message)
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerView = findViewById(R.id.drawer_view)
        startButton = findViewById(R.id.start_button)
        eulaText = findViewById(R.id.agreement_eula_text)
        policyText = findViewById(R.id.agreement_policy_text)
        agreementCheckImage = findViewById(R.id.agreement_check_image)
        agreeButton = findViewById(R.id.agreement_agree_button)
        nextButton = findViewById(R.id.agreement_next_button)

        // Set the app bar configuration to the action bar.
        appBarConfig = AppBarConfiguration(navController.graph, drawerLayout)
        setupActionBarWithNavController(navController, appBarConfig)

        // Set the app bar configuration to the nav drawer.
        drawerView.setupWithNavController(navController)

        // Set listeners.
        startButton.setOnClickListener{
            onStartButtonClicked()
        }
        agreeButton.setOnClickListener {
            onAgreeButtonClicked()
        }
        nextButton.setOnClickListener {
            onNextButtonClicked()
        }
        eulaText.movementMethod = ScrollingMovementMethod()
        eulaText.setOnTouchListener(ScrollTouchListener())
        policyText.movementMethod = ScrollingMovementMethod()
        policyText.setOnTouchListener(ScrollTouchListener())

        // Load the application status.
        authenticator = Authenticator(this, savedInstanceState)
        // On a restore, Authenticator is built from the saved bundle, so preferences are read only
        // on a cold start. onStart() reloads them from preferences anyway.
        if (savedInstanceState == null) {
            authenticator.loadFromPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))
        }

        // Set the back button callback.
        onBackPressedDispatcher.addCallback(onBackLayoutCallback)

        if (savedInstanceState == null) {
            // Set initial values.
            status.loadFromPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))
            // A cold start resets the per-run values: first-boot handling is re-armed only by the
            // Start button, and latest versions are fetched again.
            status.firstBoot = false
            status.currentState = State.INIT
            status.layoutHistory.clear()
            status.latestEulaVersion = null
            status.latestPolicyVersion = null
            status.eulaChecked = false
            agreeButton.isEnabled = false
            status.agreeButtonEnabled = false

            if (isTestModeEnabled()) {
                Log.i("nwm", "$CTAG.onCreate: Running in test mode.")
                enableTestMode(DeviceTypeID.NONE)
                status.lastDeviceTypeId = listOf(status.testMode)
                // Test mode uses a fixed placeholder address so screens that need a connected
                // device can run without hardware.
                status.lastConnectedDevice = listOf(MacAddress.parse("aa:bb:cc:dd:ee:ff"))
                status.connectedDevice = MacAddress.parse("aa:bb:cc:dd:ee:ff")
            }

            // Bluetooth is created at start only when agreement already exists. Otherwise it is
            // created when Start is pressed, where a missing adapter shows NoBluetoothDialog.
            if (status.agreedEulaVersion != null && status.agreedPolicyVersion != null) {
                bluetooth = Bluetooth(this)
            }
        } else {
            // Restore the saved instance state.
            status.loadFromBundle(savedInstanceState)
            Log.i("nwm", "$CTAG.onCreate: deviceServiceStatus = ${status.deviceServiceStatus}")

            // A restored bundle with no history gets one entry for the current state, so last()
            // below never runs on an empty list.
            if (status.layoutHistory.isEmpty()) {
                // Set the initial layout.
                status.layoutHistory.add(getLayoutForState(status.currentState))
            }

            // Refresh the back button callback.
            onBackLayoutCallback.isEnabled = status.layoutHistory.size >= 2

            // On a restore, Bluetooth is rebuilt for every state past START. Here a missing
            // adapter is not caught, unlike in onStartButtonClicked().
            if (status.currentState != State.START) {
                bluetooth = Bluetooth(this)
            }
            agreementTitle.text = if (status.agree1st) {
                resources.getString(R.string.agreement_title_1st)
            } else {
                resources.getString(R.string.agreement_title_2nd)
            }
            agreementMessage.text = if (status.agree1st) {
                resources.getString(R.string.agreement_explanation_1st)
            } else {
                resources.getString(R.string.agreement_explanation_2nd)
            }
            agreeButton.isEnabled = status.agreeButtonEnabled
        }

        launchMain(OnCreateCoroutine(savedInstanceState, this, "$CTAG.onCreate"))
    }

    /**
     * Change the application state.
     */
    private fun setState(newState: State) {
        val oldState = status.currentState
        if (newState != oldState) {
            // Allowed moves are INIT/HOME to nothing; START to AGREEMENT or either EULA error;
            // EULA_TEXT_ERROR to AGREEMENT or START; EULA_VERSION_ERROR to those plus
            // EULA_TEXT_ERROR; AGREEMENT to START, HOME or either error. Any other move shows the
            // quitting error dialog and leaves the state unchanged.
            if (oldState == State.INIT || oldState == State.HOME ||
                (oldState == State.START && newState !in listOf(State.AGREEMENT, State.EULA_VERSION_ERROR, State.EULA_TEXT_ERROR)) ||
                (oldState == State.EULA_TEXT_ERROR && newState !in listOf(State.AGREEMENT, State.START)) ||
                (oldState == State.EULA_VERSION_ERROR && newState !in listOf(State.AGREEMENT, State.START, State.EULA_TEXT_ERROR)) ||
                (oldState == State.AGREEMENT && newState !in listOf(State.START, State.HOME, State.EULA_VERSION_ERROR, State.EULA_TEXT_ERROR))) {
                Log.e("nwm", "$CTAG.setState: Error: ${status.currentState} -> $newState")
                AppErrorDialog().show(this)
                return
            }

            val oldLayout = getLayoutForState(status.currentState)
            status.currentState = newState
            val newLayout = getLayoutForState(newState)
            // Both error states share the AGREEMENT layout, so moving between AGREEMENT and an
            // error state changes the state without adding to layout history.
            if (oldLayout != newLayout) {
                val layout = setLayout(newLayout)
                if (status.layoutHistory.isEmpty() || status.layoutHistory.last() != layout) {
                    // Save the layout in the layout history.
                    // Note that the same layout as the latest one is not added (avoid duplications).
                    status.layoutHistory.add(layout)

                    // Refresh the back button callback.
                    onBackLayoutCallback.isEnabled = status.layoutHistory.size >= 2
                }
            }
        }
    }

    /**
     * Change the device service status.
     */
    private fun setDeviceServiceStatus(newState: DeviceServiceState) {
        val oldState = status.deviceServiceStatus
        if (oldState != newState) {
            Log.i("nwm", "$CTAG.setDeviceServiceStatus: $oldState -> $newState")
            status.deviceServiceStatus = newState
        }
    }

    /**
     * Change the layout display.
     */
    internal fun setLayout(layout: Layout): Layout {
        startLayout.visibility = if (layout == Layout.START) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        agreementLayout.visibility = if (layout == Layout.AGREEMENT) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        drawerLayout.visibility = if (layout == Layout.HOME) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        if (layout == Layout.HOME) {
            supportActionBar!!.show()
        } else {
            supportActionBar!!.hide()
        }

        if (layout == Layout.START) {
            // Enable the start button again (the button is disabled at the time when the START button is clicked).
            startButton.isEnabled = true
        }

        return layout
    }

    /**
     * The callback function that is called when the start button on the START layout is clicked.
     * This loads the EULA and privacy policy and changes the state.
     */
    private fun onStartButtonClicked() {
        if (status.currentState != State.START) {
            // This should not happen.
            // Quit the application with an error dialog.
            Log.e("nwm", "$CTAG.onStartButtonClicked: Invalid state: ${status.currentState}")
            AppErrorDialog().show(this)
        } else {
            try {
                // Creating Bluetooth throws when no adapter is present; the dialog then quits the
                // app before any network access.
                bluetooth = Bluetooth(this)
            } catch (e: Exception) {
                // The Bluetooth adapter is not available.
                Log.w("nwm", "$CTAG.onStartButtonClicked: Failed to create Bluetooth object: $e")

                // Show the dialog and quit.
                NoBluetoothDialog().show(this)
                return
            }

            // While checking/updating/downloading the EULA version and latest privacy policy,
            // temporarily disable the Start button and Agree button.
            status.firstBoot = true
            agreeButton.isEnabled = false
            status.agreeButtonEnabled = false
            // Start stays disabled until setLayout(START) enables it again, which blocks a second
            // load starting while one is running.
            startButton.isEnabled = false

            launchMain {
                // Load the EULA and privacy policy, then change the state.
                setState(loadEulaAndPolicy())
            }
        }
    }

    /**
     * The callback function that is called when the "Agree" button on the AGREEMENT layout is clicked.
     * This toggles the EULA check state.
     */
    private fun onAgreeButtonClicked() {
        if (status.currentState != State.AGREEMENT) {
            // This should not happen.
            // Quit the application with an error dialog.
            Log.e("nwm", "$CTAG.onAgreeButtonClicked: Invalid state: ${status.currentState}")
            AppErrorDialog().show(this)
        } else {
            // Toggle the ON/OFF state of the EULA checkView.
            status.eulaChecked = setEulaCheckState(!status.eulaChecked)
        }
    }

    /**
     * Sets the EULA check image and enables/disables the Next button.
     * @return The given check state.
     */
    internal fun setEulaCheckState(checked: Boolean): Boolean {
        agreementCheckImage.setImageResource(if (checked) R.drawable.check_on else R.drawable.check_off)
        nextButton.isEnabled = checked
        return checked
    }

    /**
     * The callback function that is called when the Next button on the AGREEMENT layout is clicked.
     * This sets the current layout to the HOME layout.
     */
    private fun onNextButtonClicked() {
        if (status.currentState != State.AGREEMENT) {
            // This should not happen.
            // Quit the application with an error dialog.
            Log.e("nwm", "$CTAG.onNextButtonClicked: Invalid state: ${status.currentState}")
            AppErrorDialog().show(this)
        } else {
            // The versions shown on the AGREEMENT layout are the ones recorded as agreed; they are
            // written to preferences at once so the next cold start goes straight to HOME.
            status.agreedEulaVersion = status.latestEulaVersion
            status.agreedPolicyVersion = status.latestPolicyVersion
            status.saveToPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))

            // Remove the AGREEMENT layout from the layout history.
            status.layoutHistory.clear()

            // Refresh the back button callback.
            onBackLayoutCallback.isEnabled = false

            // Change the current layout.
            setState(State.HOME)

            // firstBoot is true only after the Start button was pressed in this run, so only a
            // first-time agreement opens device selection. A re-agreement after an update stays on
            // HOME.
            if (status.firstBoot) {
                navigate(R.id.action_homeFragment_to_deviceSelectionFragment)
            }
        }
    }

    /**
     * Load the latest EULA and privacy policy versions.
     * If necessary, this also loads the EULA and privacy policy texts.
     * @return The current state (either State.AGREEMENT, State.EULA_VERSION_ERROR, State.EULA_TEXT_ERROR or State.HOME).
     */
    internal suspend fun loadEulaAndPolicy(): State {
        // Load the latest EULA and privacy policy versions.
        val versions = fetchEulaAndPolicyVersion()

        if (versions == null) {
            // Failed to load the EULA or privacy policy version.
            eulaText.text = resources.getString(R.string.drawer_load_error)
            policyText.text = resources.getString(R.string.drawer_load_error)
            agreeButton.isEnabled = false
            status.agreeButtonEnabled = false
            // After the first agreement, a failure to reach the server keeps the user on HOME
            // instead of blocking the app.
            return if (status.firstBoot) {
                // Show an error dialog.
                EulaVersionErrorDialog().show(this)
                State.EULA_VERSION_ERROR
            } else {
                // This is not the first boot.
                // Keep the Home layout.
                State.HOME
            }
        }

        // Set the latest EULA and privacy policy versions.
        status.latestEulaVersion = versions.first
        status.latestPolicyVersion = versions.second

        // Set the title and explanation text of the agreement dialog.
        return if (status.agreedEulaVersion == null || status.agreedPolicyVersion == null) {
            // Nothing has been agreed yet.
            agreementTitle.text = resources.getString(R.string.agreement_title_1st)
            agreementMessage.text = resources.getString(R.string.agreement_explanation_1st)
            status.agree1st = true

            // Immediately load the EULA and privacy policy texts.
            loadEulaAndPolicyText()
        } else if ((status.agreedEulaVersion!! and 0x7FFFFF00) >= (status.latestEulaVersion!! and 0x7FFFFF00) &&
            (status.agreedPolicyVersion!! and 0x7FFFFF00) >= (status.latestPolicyVersion!! and 0x7FFFFF00)) {
            // The EULA and privacy policy versions that previously have been agreed are still valid.
            // Proceed to the Home layout.
            State.HOME
        } else {
            agreementTitle.text = resources.getString(R.string.agreement_title_2nd)
            agreementMessage.text = resources.getString(R.string.agreement_explanation_2nd)
            status.agree1st = false

            // Immediately load the EULA and privacy policy texts.
            loadEulaAndPolicyText()
        }
    }

    /**
     * Load the EULA and privacy policy texts.
     * @return The current state (either State.AGREEMENT, State.EULA_TEXT_ERROR or State.HOME).
     */
    private suspend fun loadEulaAndPolicyText(): State {
        val texts = fetchEulaAndPolicyText()

        if (texts == null) {
            // Failed to load the EULA or privacy poilicy text.
            eulaText.text = resources.getString(R.string.drawer_load_error)
            policyText.text = resources.getString(R.string.drawer_load_error)
            agreeButton.isEnabled = false
            status.agreeButtonEnabled = false
            return if (status.firstBoot) {
                // Show an error dialog.
                EulaTextErrorDialog().show(this)
                State.EULA_TEXT_ERROR
            } else {
                // This is not the first boot.
                // Keep the Home layout.
                State.HOME
            }
        }

        status.eulaText = texts.first
        status.policyText = texts.second
        eulaText.text = Html.fromHtml(status.eulaText, Html.FROM_HTML_MODE_LEGACY)
        policyText.text = Html.fromHtml(status.policyText, Html.FROM_HTML_MODE_LEGACY)
        agreeButton.isEnabled = true
        status.agreeButtonEnabled = true
        return State.AGREEMENT
    }

    /**
     * Load the current EULA and privacy policy version IDs.
     * @return A pair (the EULA version ID and the privacy policy version ID).
     */
    private suspend fun fetchEulaAndPolicyVersion(): Pair<Int, Int>? {
        var eulaVersion: Int? = null
        var policyVersion: Int? = null
        // Both version lookups run on IO; a null from either one makes the whole result null, so
        // one failure counts as both failing.
        withContext(Dispatchers.IO) {
            eulaVersion = getCurrentEulaVersion()
            policyVersion = getCurrentPolicyVersion()
        }
        return if (eulaVersion != null && policyVersion != null) {
            Pair(eulaVersion!!, policyVersion!!)
        } else {
            null
        }
    }

    /**
     * Load the current EULA and privacy policy texts.
     * @return A pair (the EULA text and the privacy policy text).
     */
    private suspend fun fetchEulaAndPolicyText(): Pair<String, String>? {
        var eulaText: String? = null
        var policyText: String? = null
        // The language code is read from resources, so the texts come in the current locale's
        // language.
        withContext(Dispatchers.IO) {
            val languageCode = resources.getString(R.string.restapi_language_code)
            eulaText = getInfo(InfoType.EULA.id, languageCode)
            policyText = getInfo(InfoType.PRIVACY_POLICY.id, languageCode)
        }
        return if (eulaText != null && policyText != null) {
            Pair(eulaText!!, policyText!!)
        } else {
            null
        }
    }

    /**
     * Returns the layout for the specified state.
     */
    internal fun getLayoutForState(state: State): Layout {
        return when (state) {
            State.INIT -> Layout.START
            State.START -> Layout.START
            State.AGREEMENT -> Layout.AGREEMENT
            State.HOME -> Layout.HOME
            State.EULA_VERSION_ERROR -> Layout.AGREEMENT
            State.EULA_TEXT_ERROR -> Layout.AGREEMENT
        }
    }

    /**
     * Save the status (called when be going to the background).
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        authenticator.saveToBundle(outState)
        status.saveToBundle(outState)
    }

    /**
     * The callback function that is called when the back-up button on the Header Bar is clicked.
     * Navigates up.
     */
    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp(appBarConfig) || super.onSupportNavigateUp()
    }

    /**
     * Change the title.
     */
    fun setTitle(title: String) {
        supportActionBar?.title = title
    }

    /**
     * Go back to the previous layout.
     */
    internal fun goBackLayout() {
        // The history always keeps at least one entry; with one entry the back press is not
        // handled here, because the callback is disabled.
        if (status.layoutHistory.size >= 2) {
            status.layoutHistory.removeAt(status.layoutHistory.lastIndex)

            // Refresh the back button callback.
            onBackLayoutCallback.isEnabled = status.layoutHistory.size >= 2

            // Remove the old state also.
            when (status.currentState) {
                // The state steps back only from the agreement-side states, to HOME when a
                // re-agreement was pushed over it and else to START; START and HOME were reached
                // as the first history entry, so nothing is reverted for them.
                State.INIT, State.START, State.HOME -> {}
                State.AGREEMENT -> setState(if (status.layoutHistory.last() == Layout.HOME) State.HOME else State.START)
                State.EULA_VERSION_ERROR -> setState(State.START)
                State.EULA_TEXT_ERROR -> setState(State.START)
            }
        }
    }

    override fun onStart() {
        Log.i("nwm", "$CTAG.onStart")
        isClosing = false

        // Load the authentication info.
        authenticator.loadFromPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))

        // Register the display listener.
        (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).
            registerDisplayListener(this, null)

        // Start the network observer.
        networkObserver.start(this)

        // If running in test mode, do not attempt to reconnect.
        if (!isTestModeEnabled()) {
            val lastDeviceTypeId = getLastDeviceTypeID()
            // The finder is rebound first; while it runs no device rebinding is tried.
            if (status.finderServiceRunning) {
                // Rebind the nwm finder service.
                Log.i("nwm", "$CTAG.onStart: Rebinding FinderService.")
                finderServiceConnection.bind(status.finderDeviceTypeIds)
            } else if (status.deviceServiceStatus != DeviceServiceState.NO_SERVICE) {
                // Reconnect.
                if (lastDeviceTypeId.isMbh001) {
                    // Without a usable adapter, the saved connection is dropped instead of kept
                    // for later.
                    if (bluetooth == null || !bluetooth!!.isAvailable()) {
                        Log.w("nwm", "$CTAG.onStart: Skip rebinding nwm device service, because Bluetooth is not available.")
                        setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                        status.connectedDevice = null
                    } else {
                        val connectedDevice = status.connectedDevice
                        if (connectedDevice == null) {
                            // This should not happen.
                            Log.w("nwm", "$CTAG.onStart: No connectedDevice on deviceServiceStatus=${status.deviceServiceStatus}.")
                            setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                            status.connectedDevice = null
                        } else if (lastDeviceTypeId.isMbh001) {
                            // Rebind the nwm device service.
                            Log.i("nwm", "$CTAG.onStart: Rebinding Mbh001Service: ${status.deviceServiceStatus}, ${lastDeviceTypeId}_${status.connectedDevice}")
                            mbh001ServiceConnection.deviceTypeId = lastDeviceTypeId
                            mbh001ServiceConnection.macAddress = status.connectedDevice
                            val bound = try {
                                mbh001ServiceConnection.bind()
                            } catch (e: Exception) {
                                Log.w("nwm", "$CTAG.onStart: Exception occurred: $e")
                                false
                            }
                            if (!bound) {
                                Log.w("nwm", "$CTAG.onStart: Failed to rebind Mbh001Service.")
                                setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                                status.connectedDevice = null
                            }
                        }
                    }
                } else {
                    Log.w("nwm", "$CTAG.onStart: Invalid lastDeviceTypeID: $lastDeviceTypeId")
                    setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                    status.connectedDevice = null
                }
            } else if (status.connectedDevice != null) {
                if (lastDeviceTypeId.isMbh001) {
                    if (bluetooth == null || !bluetooth!!.isAvailable()) {
                        Log.w("nwm", "$CTAG.onStart: Skip rebinding nwm device service, because Bluetooth is not available.")
                        setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                        status.connectedDevice = null
                    } else {
                        if (lastDeviceTypeId.isMbh001) {
                            // Connect to the last device.
                            Log.i("nwm", "$CTAG.onStart: Connecting to the last connected device: ${lastDeviceTypeId}_${status.connectedDevice}")
                            mbh001ServiceConnection.deviceTypeId = lastDeviceTypeId
                            mbh001ServiceConnection.macAddress = status.connectedDevice
                            val bound = try {
                                mbh001ServiceConnection.bind()
                            } catch (e: Exception) {
                                Log.w("nwm", "$CTAG.onStart: Exception occurred: $e")
                                false
                            }
                            if (!bound) {
                                Log.w("nwm", "$CTAG.onStart: Failed to bind Mbh001Service.")
                                setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                                status.connectedDevice = null
                            } else {
                                // A fresh bind from a saved device moves to CONNECTING. A rebind
                                // in the branch above keeps its restored state.
                                setDeviceServiceStatus(DeviceServiceState.CONNECTING)
                            }
                        }
                    }
                } else {
                    Log.w("nwm", "$CTAG.onStart: Invalid lastDeviceTypeID: $lastDeviceTypeId")
                    setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                    status.connectedDevice = null
                }
            }
        }

        // Call the parent method after the deviceServiceStatus has been updated.
        super.onStart()
    }

    override fun onResume() {
        Log.i("nwm", "$CTAG.onResume")
        super.onResume()
    }

    override fun onPause() {
        Log.i("nwm", "$CTAG.onPause")
        super.onPause()
    }

    override fun onStop() {
        Log.i("nwm", "$CTAG.onStop")

        // Stop the network observer.
        networkObserver.stop()

        // Unregister the display listener.
        (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).
            unregisterDisplayListener(this)

        // Save the authentication info.
        isClosing = true
        authenticator.saveToPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))

        // Unbind the services.
        finderServiceConnection.unbind()
        mbh001ServiceConnection.unbind()

        // Stop the timer.
        stopDeviceServiceTimer()

        // Call the parent method after the services are unbound.
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The services are stopped only when the activity is really finishing; after a
        // configuration change they keep running for the new instance to rebind.
        if (isFinishing) {
            finderServiceConnection.stop()
            status.finderServiceRunning = false

            mbh001ServiceConnection.stop()
            setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
        }

        mainScope.cancel()
    }

    override fun onDisplayChanged(displayId: Int) {
        val view = findViewById<View>(android.R.id.content)
        if (view != null) {
            val display = view.display
            // view.display is null until the view is attached, and events for other displays are
            // ignored.
            if (display != null && display.displayId == displayId) {
                val rotation: String = when (view.display.rotation) {
                    Surface.ROTATION_0 -> "ROTATION_0"
                    Surface.ROTATION_90 -> "ROTATION_90"
                    Surface.ROTATION_180 -> "ROTATION_180"
                    Surface.ROTATION_270 -> "ROTATION_270"
                    else -> "(unknown rotation value)"
                }
                Log.i("nwm", "$CTAG.onDisplayChanged: $rotation")
            }
        }
    }

    override fun onDisplayAdded(displayId: Int) {
    }

    override fun onDisplayRemoved(displayId: Int) {
    }

    /**
     * Start the nwm finder service.
     */
    fun startFinder(deviceTypeIds: List<DeviceTypeID>): Boolean {
        Log.d("nwm", "$CTAG.startFinder")
        var started = false
        if (status.finderServiceRunning) {
            Log.w("nwm", "$CTAG.startFinder: Finder service is already running.")
        } else {
            status.finderDeviceTypeIds = deviceTypeIds
            started = finderServiceConnection.bind(deviceTypeIds)
            status.finderServiceRunning = started
            if (!started) {
                Log.w("nwm", "$CTAG.startFinder: Failed to bind FinderService.")
            }
        }
        return started
    }

    /**
     * Stop the nwm finder service.
     */
    fun stopFinder() {
        Log.d("nwm", "$CTAG.stopFinder")
        if (!status.finderServiceRunning) {
            Log.w("nwm", "$CTAG.stopFinder: Finder service is not running.")
        } else {
            finderServiceConnection.stop()
            status.finderServiceRunning = false
        }
    }

    /**
     * Returns the list of NWM devices found by the nwm finder service.
     */
    fun getDeviceList(): List<Pair<DeviceTypeID, BluetoothDevice>> {
        return finderServiceConnection.getList()
    }

    /**
     * Returns the error code of nwm finder service.
     */
    fun getFinderError(): FinderError {
        return finderServiceConnection.getError()
    }

    /**
     * Start the Mbh001Service and connect to the MBH001 device.
     */
    private fun connectMbh001(deviceTypeId: DeviceTypeID, macAddress: MacAddress): Boolean {
        Log.i("nwm", "$CTAG.connectMbh001: ${deviceTypeId}_$macAddress")
        var started = false
        if (status.deviceServiceStatus != DeviceServiceState.NO_SERVICE) {
            Log.w("nwm", "$CTAG.connectMbh001: Mbh001Service is already running: ${status.deviceServiceStatus}")
        } else {
            mbh001ServiceConnection.deviceTypeId = deviceTypeId
            mbh001ServiceConnection.macAddress = macAddress
            started = mbh001ServiceConnection.bind()
            if (started) {
                setDeviceServiceStatus(DeviceServiceState.CONNECTING)
                status.connectedDevice = macAddress
            } else {
                Log.w("nwm", "$CTAG.connectMbh001: Failed to start Mbh001Service.")
            }
        }
        return started
    }

    /**
     * Stop the Mbh001Service and disconnect from the MBH001 device.
     * @param forced Whether to disconnect forcibly.
     */
    fun disconnectMbh001(forced: Boolean = false) {
        Log.i("nwm", "$CTAG.disconnectMbh001")
        if (status.deviceServiceStatus == DeviceServiceState.NO_SERVICE) {
            Log.w("nwm", "$CTAG.disconnectMbh001: Mbh001Service is not running.")
        } else {
            mbh001ServiceConnection.disconnect(forced)
        }
    }

    /**
     * Returns whether the current target device is MBH001 and connected.
     */
    fun isMbh001Connected(): Boolean {
        // Test mode counts as connected without a service, but a connectedDevice is still
        // required.
        return (status.deviceServiceStatus == DeviceServiceState.CONNECTED || isTestModeEnabled()) &&
                status.connectedDevice != null && getLastDeviceTypeID().isMbh001
    }

    /**
     * Instruct the MBH001 device initiate a firmware update.
     */
    fun startMbh001FirmwareUpdate(imageFile: String): Boolean {
        Log.i("nwm", "$CTAG.startMbh001FirmwareUpdate: $imageFile")
        return if (status.deviceServiceStatus != DeviceServiceState.CONNECTED) {
            Log.w("nwm", "$CTAG.startMbh001FirmwareUpdate: Mbh001Service is not ready: ${status.deviceServiceStatus}")
            false
        } else {
            mbh001ServiceConnection.startFirmwareUpdate(imageFile)
        }
    }

    /**
     * Instruct the MBH001 device to abort the firmware update.
     */
    fun stopMbh001FirmwareUpdate(): Boolean {
        Log.i("nwm", "$CTAG.stopMbh001FirmwareUpdate")
        return if (status.deviceServiceStatus != DeviceServiceState.CONNECTED) {
            Log.w("nwm", "$CTAG.stopMbh001FirmwareUpdate: Mbh001Service is not ready: ${status.deviceServiceStatus}")
            false
        } else {
            mbh001ServiceConnection.abortFirmwareUpdate()
        }
    }

    /**
     * Add the alert dialog listener.
     */
    fun addAlertDialogListener(listener: AlertDialogListener) {
        alertDialogListeners.remove(listener)
        // The newest listener goes first and a re-added listener moves to the front, so it gets
        // first chance to consume an event, before older listeners and this activity's own
        // handling.
        alertDialogListeners.add(0, listener)
    }

    /**
     * Remove the alert dialog listener.
     */
    fun removeAlertDialogListener(listener: AlertDialogListener) {
        alertDialogListeners.remove(listener)
    }

    /**
     * The callback for the application-wide alert dialog event.
     * @param dialogTag The dialog tag.
     * @param eventType The dialog event type (see AlertDialogFragment).
     * @return Whether this event has been consumed. If consumed, this event will not be passed to other listeners.
     */
    override fun onAlertDialogEvent(dialogTag: String, eventType: AlertDialogFragment.EventType): Boolean {
        // Call registered listeners.
        for (listener in alertDialogListeners) {
            if (listener.onAlertDialogEvent(dialogTag, eventType)) {
                return true
            }
        }

        val positiveClicked = (eventType == AlertDialogFragment.EventType.PositiveButtonClicked)
        var consumed = false
        when (dialogTag) {
            "EulaVersionErrorDialog" -> {
                // Retries only while still in the matching error state, so a stale dialog event
                // after the state has moved on is not consumed.
                if (positiveClicked && status.currentState == State.EULA_VERSION_ERROR) {
                    // Reload the EULA and privacy policy.
                    launchMain {
                        setState(loadEulaAndPolicy())
                    }
                    consumed = true
                }
            }

            "EulaTextErrorDialog" -> {
                if (positiveClicked && status.currentState == State.EULA_TEXT_ERROR) {
                    // Reload the EULA and privacy policy.
                    launchMain {
                        // Only the texts are reloaded here; the versions were already fetched
                        // successfully before the text error arose.
                        setState(loadEulaAndPolicyText())
                    }
                    consumed = true
                }
            }

            "AppErrorDialog", "NoBluetoothDialog" -> {
                // Both confirming and cancelling the app error dialog end the task; there is no
                // path back from this dialog.
                if (positiveClicked || eventType == AlertDialogFragment.EventType.Canceled) {
                    // Quit the application.
                    Log.w("nwm", "$CTAG.onAlertDialogEvent: Quitting by application error. (eventType=$eventType)")
                    finishAndRemoveTask()
                    consumed = true
                }
            }
        }
        return consumed
    }

    /**
     * Called by fragments. Sets the callback for the result of permission requests.
     */
    fun setRequestPermissionCallback(callback: ((Map<String, Boolean>) -> Unit)?) {
        requestPermissionCallback = callback
    }

    /**
     * Called by fragments. Requests permissions.
     */
    fun launchRequestPermission(permissions: Array<String>) {
        requestPermissionLauncher.launch(permissions)
    }

    /**
     * Called by fragments. Sets the callback for the result of enabling the adapter.
     */
    fun setEnableAdapterCallback(callback: ((ActivityResult) -> Unit)?) {
        enableAdapterCallback = callback
    }

    /**
     * Called by fragments. Enables the adapter.
     */
    fun launchEnableAdapter() {
        enableAdapterLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    /**
     * Called by fragments. Navigates to the specified destination.
     * @param id The destination ID (fragment ID).
     * @param args The arguments.
     */
    fun navigate(@IdRes id: Int, args: Bundle? = null) {
        launchMain {
            closeDrawer()
            navController.navigate(id, args)
        }
    }

    /**
     * Called by fragments. Navigates up.
     */
    fun navigateUp() {
        launchMain {
            navController.navigateUp()
        }
    }

    /**
     * Called by fragments. Locks/unlocks the drawer.
     */
    fun enableSwipeDrawer(enabled: Boolean) {
        drawerLayout.setDrawerLockMode(if (enabled) {
            DrawerLayout.LOCK_MODE_UNLOCKED
        } else {
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        })
    }

    /**
     * Closes the drawer.
     */
    fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Called by fragments. Returns the number of unread news.
     */
    fun getUnreadNewsCount(): Int {
        return status.unreadNewsCount
    }

    /**
     * Called by fragments. Returns the current user information.
     */
    fun getUserInfo(): UserInfo {
        return authenticator.getUserInfo()
    }

    /**
     * Called by fragments. Fetch news from the server.
     * @param completed The callback for the list of news.
     */
    fun fetchNews(completed: (List<News>) -> Unit) {
        val languageCode = resources.getString(R.string.restapi_language_code)
        launchIO {
            val appVersion = getAppVersion()
            val newsList = if (appVersion == null) {
                listOf()
            } else {
                // fetchNewsAndShow() runs its callback before it returns; a failed fetch gives an
                // empty list.
                var fetchedList: List<News>? = null
                fetchNewsAndShow(languageCode) { fetchedList = it }
                fetchedList ?: listOf()
            }
            launchMain {
                completed(newsList)
            }
        }
    }

    /**
     * Called by fragments. Returns the list of read news IDs.
     */
    fun getReadNewsIdList(): List<Int> {
        return authenticator.getUserInfo().newsList
    }

    /**
     * Called by fragments. Fetch the latest firmware version from the server.
     * @param completed The callback for the firmware information or null if an error occurs.
     */
    fun fetchLatestFirmware(completed: (Firmware?) -> Unit) {
        val deviceTypeId = getLastDeviceTypeID()
        if (!deviceTypeId.isMbh001) {
            Log.w("nwm", "$CTAG.fetchLatestFirmware: Failed to get the latest firmware version, because the device type ID is invalid.")
            completed(null)
        } else {
            val tag = "$CTAG.fetchLatestFirmware"
            launchIO {
                fetchLatestFirmwareAndUpdate(deviceTypeId, tag) { firmware ->
                    launchMain {
                        completed(firmware)
                    }
                }
            }
        }
    }

    /**
     * Called by fragments. Checks if a new firmware has been released.
     * @return true if a firmware upate is available; otherwise false.
     */
    fun isFirmwareUpdateAvailable(): Boolean {
        return status.connectedDevice != null &&
                status.currentFirmwareVersion != null &&
                status.latestFirmwareVersion != null &&
                ((status.currentFirmwareVersion!! and 0x7FFFFF00) < (status.latestFirmwareVersion!! and 0x7FFFFF00))
    }

    /**
     * Called by fragments. Checks if the network is available.
     */
    fun isNetworkAvailable(): Boolean {
        return networkObserver.isAvailable()
    }

    /**
     * Called by fragments. Get the current firmware version.
     */
    fun getCurrentFirmwareVersion(): Int? {
        return status.currentFirmwareVersion
    }

    /**
     * Called by fragments. Changes the device name (asynchronous).
     * @param deviceName The new name of the device.
     * @param completed The callback called on completion.
     */
    fun updateDeviceName(deviceName: String, completed: (Boolean) -> Unit) {
        val deviceTypeId = getLastDeviceTypeID()
        val macAddress = getConnectedDevice()
        if (macAddress == null) {
            completed(false)
        } else {
            val deviceId = DeviceInfoID(deviceTypeId.id, macAddress.toString())
            val tag = "$CTAG.updateDeviceName"
            authenticator.setDeviceName(deviceId, deviceName, DeviceNameCallback(tag, deviceName, this) { succeeded ->
                launchMain {
                    completed(succeeded)
                }
            })
        }
    }

    /**
     * Called by fragments. Tells the server that a news has been read.
     * @param newsId The news ID.
     */
    fun updateReadNewsId(newsId: Int) {
        val firstReading = !authenticator.getUserInfo().newsList.contains(newsId)
        val tag = "$CTAG.updateReadNewsId"
        // The count drops only on the first successful read of a news item and never below 0.
        // The first-read check is made before the request is sent, because the request may add
        // the ID to the list.
        authenticator.addReadNewsId(newsId, ReadNewsCallback(tag, newsId, firstReading, this))
    }

    /**
     * Navigate to the home page with the specification of the device to connect.
     */
    fun goToHomeAndConnect(deviceTypeId: DeviceTypeID, macAddress: MacAddress) {
        navigate(R.id.action_global_homeFragment)
        // navigate() is launched as a coroutine and commits its fragment transaction later, so
        // the check runs after it, once the pending transaction has been executed.
        launchMain {
            navHostFragment.childFragmentManager.executePendingTransactions()
            with (getCurrentFragment()) {
                if (this is HomeFragment) {
                    connect(deviceTypeId, macAddress)
                }
            }
        }
    }

    /**
     * Called by fragments. Start connecting to the specified device.
     */
    fun connect(deviceTypeId: DeviceTypeID, macAddress: MacAddress) {
        if (!isTestModeEnabled()) {
            // A connected device is disconnected first, and the connect is retried after 1 s. If
            // the device is still connected by then, this repeats every second. In test mode
            // connect() does nothing.
            if (getConnectedDevice() != null) {
                disconnect()
                launchMain {
                    delay(1000L)
                    connect(deviceTypeId, macAddress)
                }
            } else if (deviceTypeId.isMbh001) {
                if (!connectMbh001(deviceTypeId, macAddress)) {
                    // A failed bind or a non-MBH001 type is reported through onDisconnected(), so
                    // fragments waiting on a connection receive onConnectionFailed().
                    onDisconnected()
                }
            } else {
                onDisconnected()
            }
        }
    }

    /**
     * Called by fragments. Disconnects the current device.
     */
    fun disconnect() {
        disconnectMbh001()
    }

    /**
     * Called by the service connection. Starts monitoring the device service.
     */
    private fun onDeviceServiceConnected(deviceTypeId: DeviceTypeID, macAddress: MacAddress) {
        Log.i("nwm", "$CTAG.onDeviceServiceConnected: ${deviceTypeId}_$macAddress")
        startDeviceServiceTimer(deviceTypeId)
    }

    /**
     * Called by the service connection.
     */
    private fun onDeviceServiceDisconnected(deviceTypeId: DeviceTypeID, macAddress: MacAddress) {
        Log.i("nwm", "$CTAG.onDeviceServiceDisconnected: ${deviceTypeId}_$macAddress")

        // Stop the timer.
        stopDeviceServiceTimer()

        // Stop the service.
        if (deviceTypeId.isMbh001) {
            mbh001ServiceConnection.stop()
        }

        // Update the device service state.
        setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)

        // Display the disconnected state.
        onDisconnected()
    }

    /**
     * Called by onDeviceServiceConnected(). Starts the timer to fetch events from the device service.
     */
    private fun startDeviceServiceTimer(deviceTypeId: DeviceTypeID): Boolean {
        Log.i("nwm", "$CTAG.startDeviceServiceTimer: Starting timer for ${deviceTypeId}.")
        // A non-null timer means polling is already running; returning false keeps a second Timer
        // from draining the same event queue.
        return if (deviceServiceTimer != null || !deviceTypeId.isMbh001) {
            false
        } else {
            val timerTask = object : TimerTask() {
                override fun run() {
                    var received: Boolean
                    // Drains every queued event on each tick, not just one, so a burst of events
                    // is handled within one 100 ms period. This runs on the Timer thread, not the
                    // main thread.
                    do {
                        val event = mbh001ServiceConnection.getEvent(0L)
                        received = (event != null)
                        if (event != null) {
                            Log.i("nwm", "$CTAG.startDeviceServiceTimer.timerTask: Received an event: $event")
                            onDeviceServiceEvent(event)
                        }
                    } while (received)
                }
            }
            deviceServiceTimer = Timer()
            // The first poll comes after 100 ms, then every 100 ms. A Timer cannot be rescheduled
            // after cancel(), so stopDeviceServiceTimer() nulls it and a new Timer is made on the
            // next start.
            deviceServiceTimer!!.schedule(timerTask, 100L, 100L)
            true
        }
    }

    /**
     * Stops the timer to fetch events from the device service.
     */
    private fun stopDeviceServiceTimer() {
        if (deviceServiceTimer != null) {
            Log.i("nwm", "$CTAG.stopDeviceServiceTimer: Stopping timer.")
            deviceServiceTimer!!.cancel()
            deviceServiceTimer = null
        }
    }

    /**
     * Called by startDeviceServiceTimer(). The event listener for the device service.
     */
    private fun onDeviceServiceEvent(event: Any) {
        Log.i("nwm", "$CTAG.onDeviceServiceEvent: $event")
        // The timer drains the queue on its own thread; each event is handled on the main thread,
        // in the order it came. After onStop() no fragment callbacks are made, because fragment
        // views may already be gone. Events are still drained from the queue and discarded.
        launchMain {
            if (!isClosing) {
                val fragment = getCurrentFragment()
                when (event) {
                    is Mbh001Event -> onMbh001Event(event, fragment)
                    else -> {}
                }
            }
        }
    }

    /**
     * Call from onDeviceServiceEvent().
     */
    private fun onMbh001Event(event: Mbh001Event, fragment: Fragment?) {
        when (event.type) {
            Mbh001EventType.Connected -> {
                // These fields are required on a Connected event; a null value throws
                // here on the main thread.
                status.mbh001GattConnected = event.gattConnected!!
                status.mbh001RaceEnabled = event.raceEnabled!!

                setDeviceServiceStatus(DeviceServiceState.INITIALIZING)

                // Begin the initialization sequence.
                // Get the firmware version.
                sendRequest(Mbh001Request(Mbh001RequestType.GetFirmwareRevision))
            }

            Mbh001EventType.Disconnected, Mbh001EventType.DisconnectedForcibly -> {
                setDeviceServiceStatus(DeviceServiceState.NO_SERVICE)
                onDisconnected()
            }

            Mbh001EventType.BatteryLevelObtained -> {
                // Status of getBatteryLevel.
                val batteryLevel = if (event.code == 0) {
                    event.batteryLevel!!
                } else {
                    // 255 stands in for an unknown battery level when the request failed; the
                    // receiving fragments see the same value for every failure code.
                    255
                }
                if (fragment is HomeFragment) {
                    fragment.onMbh001BatteryLevelObtained(batteryLevel)
                } else if (fragment is Mbh001FirmwareFragment) {
                    fragment.onBatteryLevelObtained(batteryLevel)
                }
            }

            Mbh001EventType.SerialNumberObtained -> {
                // Status of getSerialNumber.
                val serialNumber = if (event.code == 0) {
                    event.serialNumber
                } else {
                    null
                }
                if (fragment is Mbh001DeviceFragment) {
                    fragment.onSerialNumberObtained(serialNumber)
                }
            }

            Mbh001EventType.FirmwareRevisionObtained -> {
                // Status of getFwRevision.
                val firmwareVersion = if (event.code == 0) {
                    parseVersion(event.firmwareRevision!!)
                } else {
                    null
                }
                // A failed revision read clears the stored version to null, so
                // isFirmwareUpdateAvailable() returns false until a later read succeeds.
                status.currentFirmwareVersion = firmwareVersion
                launchMain { drawerView.updateView() }
                if (status.deviceServiceStatus == DeviceServiceState.INITIALIZING) {
                    // Continue the initialization sequence.
                    // Get the device info, and then wait for a DeviceInfoObtained event.
                    sendRequest(Mbh001Request(Mbh001RequestType.GetDeviceInfo))
                }
                if (fragment is Mbh001FirmwareFragment) {
                    val firmwareRevision = if (event.code == 0) {
                        event.firmwareRevision!!
                    } else {
                        null
                    }
                    fragment.onFirmwareRevisionObtained(firmwareRevision)
                }
            }

            Mbh001EventType.ChargingColorObtained -> {
                // Status of getChargeColor.
                val chargingColor = if (event.code == 0) {
                    event.chargingColor
                } else {
                    null
                }
                if (fragment is Mbh001DeviceFragment) {
                    fragment.onChargingColorObtained(chargingColor)
                } else if (fragment is Mbh001ColorFragment) {
                    fragment.onChargingColorObtained(chargingColor)
                }
            }

            Mbh001EventType.ChargingColorUpdated -> if (fragment is Mbh001ColorFragment) {
                // Set the charging color.
                fragment.onChargingColorUpdated(event.code == 0)
            }

            Mbh001EventType.MuteReminderPromptObtained -> {
                // Status of getMuteReminder.
                val muteReminderPrompt = if (event.code == 0) {
                    event.muteReminderPrompt
                } else {
                    null
                }
                if (fragment is Mbh001DeviceFragment) {
                    fragment.onMuteReminderObtained(muteReminderPrompt)
                }
            }
            Mbh001EventType.MuteReminderPromptUpdated -> if (fragment is Mbh001DeviceFragment) {
                // Set the mute reminder.
                fragment.onMuteReminderUpdated(event.code == 0)
            }

            Mbh001EventType.MultipointObtained -> {
                // Status of getMultipoint.
                val multipoint = if (event.code == 0) {
                    event.multipoint
                } else {
                    null
                }
                if (fragment is Mbh001DeviceFragment) {
                    fragment.onMultipointObtained(multipoint)
                }
            }
            Mbh001EventType.MultipointUpdated -> if (fragment is Mbh001DeviceFragment) {
                // Set the multipoint.
                fragment.onMultipointUpdated(event.code == 0)
            }

            Mbh001EventType.IntelligentMicObtained -> {
                // Status of getSmartMic.
                val intelligentMic = if (event.code == 0) {
                    event.intelligentMic
                } else {
                    null
                }
                if (fragment is Mbh001DeviceFragment) {
                    fragment.onIntelligentMicObtained(intelligentMic)
                }
            }
            Mbh001EventType.IntelligentMicUpdated -> if (fragment is Mbh001DeviceFragment) {
                // Set the intelligent mic.
                fragment.onIntelligentMicUpdated(event.code == 0)
            }

            Mbh001EventType.AutoPowerOffTimeObtained -> {
                // Status of getPowerOffTime.
                val autoPowerOffTime = if (event.code == 0) {
                    event.autoPowerOffTime
                } else {
                    null
                }
                if (fragment is Mbh001DeviceFragment) {
                    fragment.onAutoPowerOffTimeObtained(autoPowerOffTime)
                } else if (fragment is Mbh001AutoPowerOffTimeFragment) {
                    fragment.onAutoPowerOffTimeObtained(autoPowerOffTime)
                }
            }
            Mbh001EventType.AutoPowerOffTimeUpdated -> if (fragment is Mbh001AutoPowerOffTimeFragment) {
                fragment.onAutoPowerOffTimeUpdated(event.code == 0)
            }

            // The event is only acted on while INITIALIZING, so a device-info reply that comes
            // later, once CONNECTED, does not re-run onConnected().
            Mbh001EventType.DeviceInfoObtained -> if (status.deviceServiceStatus == DeviceServiceState.INITIALIZING) {
                if (event.code == 0) {
                    // Notify the connected event.
                    setDeviceServiceStatus(DeviceServiceState.CONNECTED)
                    onConnected(
                        mbh001ServiceConnection.deviceTypeId!!,
                        mbh001ServiceConnection.macAddress!!,
                        event.deviceInfo!!.deviceName
                    )

                    // Display the connected state.
                    launchMain {
                        drawerView.updateView()
                    }
                } else {
                    Log.w("nwm", "$CTAG.onMbh001Event: Failed to get device info in initializing state.")

                    // Disconnect forcibly, because the initialization sequence has failed.
                    disconnectMbh001(true)
                }
            }

            Mbh001EventType.DeviceNameUpdated -> if (fragment is Mbh001DeviceNameFragment) {
                fragment.onDeviceNameUpdated(event.code == 0)
            }

            Mbh001EventType.EqInfoObtained -> {
                // Status of getDigHwr.
                val eqInfo = if (event.code == 0) {
                    event.eqInfo
                } else {
                    null
                }
                if (fragment is Mbh001SoundFragment) {
                    fragment.onEqInfoObtained(eqInfo)
                }
            }
            Mbh001EventType.EqParamUpdated -> if (fragment is Mbh001SoundFragment) {
                fragment.onEqParamUpdated(event.code == 0)
            }

            Mbh001EventType.FirmwareTransferStarted -> if (fragment is Mbh001FirmwareUpdateFragment) {
                fragment.onFirmwareTransferStarted()
            }

            Mbh001EventType.FirmwareTransferProgress -> if (fragment is Mbh001FirmwareUpdateFragment) {
                fragment.onFirmwareTransferProgress(event.firmwareTransferProgress!!)
            }

            Mbh001EventType.FirmwareTransferAborting -> if (fragment is Mbh001FirmwareUpdateFragment) {
                fragment.onFirmwareTransferAborting()
            }

            Mbh001EventType.FirmwareTransferAborted -> if (fragment is Mbh001FirmwareUpdateFragment) {
                fragment.onFirmwareTransferAborted()
            }

            Mbh001EventType.FirmwareApplying -> if (fragment is Mbh001FirmwareUpdateFragment) {
                fragment.onFirmwareApplying()
            }

            Mbh001EventType.FirmwareUpdateSucceeded -> {
                status.mbh001GattConnected = event.gattConnected!!
                status.mbh001RaceEnabled = event.raceEnabled!!
                if (fragment is Mbh001FirmwareUpdateFragment) {
                    fragment.onFirmwareUpdateSucceeded()
                }
            }

            Mbh001EventType.Error -> {
                if (fragment is Mbh001FirmwareUpdateFragment) {
                    fragment.onError()
                }
                Log.w("nwm", "$CTAG.onMbh001Event: Error occurred in Mbh001Service. Disconnecting forcibly.")
                // Any service error ends the session with a forced disconnect, even during a
                // firmware transfer; the fragment is told first so it can show the failure.
                disconnectMbh001(true)
            }

            else -> {}
        }
    }

    /**
     * Called by onMbh001Event().
     * Updates the most recent device information and save it to the preferences.
     */
    private fun onConnected(deviceTypeId: DeviceTypeID, macAddress: MacAddress, deviceName: String) {
        Log.i("nwm", "$CTAG.onConnected: ${deviceTypeId}_${macAddress}, $deviceName")

        // Update the last connected device.
        setLastConnectedDevice(deviceTypeId, macAddress)
        status.connectedDevice = macAddress

        // Save the status and add the device info to the user info.
        status.saveToPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))
        // setLastConnectedDevice() just put this device at index 0, so lastDeviceTypeId[0] is the
        // type of the device being connected.
        addDeviceToUser(status.lastDeviceTypeId[0], status.connectedDevice!!.toString(), deviceName)

        // Call the callback function for the fragment in the view.
        if (!isClosing) {
            launchMain {
                val fragment = getCurrentFragment()
                Log.i("nwm", "$CTAG.onConnected: ${status.connectedDevice} in $fragment")
                if (fragment is Mbh001FittingFragment) {
                    fragment.onConnectionSucceeded()
                } else if (fragment is HomeFragment) {
                    fragment.onConnectionSucceeded()
                }

                // Display the connected state.
                drawerView.updateView()
            }
        }
    }

    /**
     * Called by onMbh001Event(), connect() and onDeviceServiceDisconnected().
     * Update to the disconnected state.
     */
    private fun onDisconnected() {
        Log.i("nwm", "$CTAG.onDisconnected")
        val macAddress = status.connectedDevice
        // Cleared before the isClosing check, so the device is forgotten even when no UI update
        // follows; the saved preferences are only rewritten while not closing.
        status.connectedDevice = null
        if (!isClosing) {
            status.saveToPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))
            launchMain {
                val fragment = getCurrentFragment()
                Log.i("nwm", "$CTAG.onDisconnected: $macAddress in $fragment")
                when (fragment) {
                    is Mbh001FittingFragment -> fragment.onConnectionFailed()
                    is HomeFragment -> fragment.onConnectionFailed()
                    else -> {
                        when (fragment) {
                            is Mbh001DeviceFragment -> fragment.onDisconnected()
                            is Mbh001ColorFragment -> fragment.onDisconnected()
                            is Mbh001DeviceNameFragment -> fragment.onDisconnected()
                            is Mbh001FirmwareFragment -> fragment.onDisconnected()
                            is Mbh001AutoPowerOffTimeFragment -> fragment.onDisconnected()
                            is Mbh001OperationFragment -> fragment.onDisconnected()
                            is Mbh001SoundFragment -> fragment.onDisconnected()
                            is Mbh001UserEqFragment -> fragment.onDisconnected()
                        }

                        // Show a toast message.
                        if (macAddress != null) {
                            showToast(R.string.mainactivity_disconnected)
                        }
                    }
                }

                // Display the disconnected state.
                drawerView.updateView()
            }
        }
    }

    /**
     * Called by onConnected().
     * Adds device information to the user information.
     */
    private fun addDeviceToUser(deviceTypeId: DeviceTypeID, deviceId: String, deviceName: String) {
        val deviceInfo = DeviceInfo(
            DeviceInfoID(deviceTypeId.id, deviceId),
            deviceName,
            "",
            null,
            null,
            "")
        val tag = "$CTAG.addDeviceToUser"
        authenticator.updateDeviceInfo(deviceInfo) { succeeded ->
            launchMain {
                logAddDeviceToUserResult(succeeded, tag)
            }
        }
    }

    /**
     * Called by fragments. Deletes the specified device info from the user information.
     */
    fun deleteDevice(deviceInfoId: DeviceInfoID) {
        authenticator.deleteDeviceInfo(deviceInfoId, DeleteDeviceResult("$CTAG.deleteDevice", deviceInfoId, this))
    }

    /**
     * Called by fragments. Returns the last NWM device type ID.
     */
    fun getLastDeviceTypeID(): DeviceTypeID {
        return if (status.lastDeviceTypeId.isEmpty()) {
            DeviceTypeID.NONE
        } else {
            status.lastDeviceTypeId[0]
        }
    }

    /**
     * Called by fragments. Returns the last nwm device MAC address.
     */
    fun getLastConnectedDevice(): MacAddress? {
        return if (status.lastConnectedDevice.isEmpty()) {
            null
        } else {
            status.lastConnectedDevice[0]
        }
    }

    /**
     * Called by fragments. Returns the MAC address of the currently connected nwm device.
     */
    fun getConnectedDevice(): MacAddress? {
        return status.connectedDevice
    }

    /**
     * Called by fragments. Returns the list of pairs (nwm device type ID and MAC address).
     */
    fun getLastConnectedDeviceList(): List<Pair<DeviceTypeID, MacAddress>> {
        // An empty list is returned when the parallel lists disagree in size, rather than a
        // partial pairing.
        if (status.lastDeviceTypeId.size != status.lastConnectedDevice.size) {
            return emptyList()
        }

        val list = mutableListOf<Pair<DeviceTypeID, MacAddress>>()
        for (i in status.lastDeviceTypeId.indices) {
            list.add(Pair(status.lastDeviceTypeId[i], status.lastConnectedDevice[i]))
        }
        return list
    }

    /**
     * Called by fragments. Returns whether the current device is MBH001 and in full connection mode.
     */
    fun isMbh001FullMode(): Boolean {
        return status.connectedDevice != null && getLastDeviceTypeID().isMbh001 &&
                (status.mbh001GattConnected || status.mbh001RaceEnabled || isTestModeEnabled())
    }

    /**
     * Called by fragments. Returns the current connection mode of MBH001.
     */
    fun getMbh001ConnectionMode(): String {
        return if (isTestModeEnabled()) {
            "TEST"
        } else if (status.mbh001GattConnected) {
            "SPP+GATT"
        } else if (status.mbh001RaceEnabled) {
            "SPP+RACE"
        } else {
            "SPP"
        }
    }

    /**
     * Set the last connected device.
     */
    private fun setLastConnectedDevice(deviceTypeId: DeviceTypeID, macAddress: MacAddress) {
        // The two lists are parallel by index; if their sizes ever differ, both are reset, because
        // the pairs can no longer be matched.
        if (status.lastDeviceTypeId.size != status.lastConnectedDevice.size) {
            // This should not happen.
            status.lastDeviceTypeId = listOf()
            status.lastConnectedDevice = listOf()
        }

        // The just-connected device goes to the front and any earlier entry with the same type and
        // address is dropped. For example, [A, B, C] connecting B gives [B, A, C]. The list has no
        // size limit.
        val newDeviceTypeId: MutableList<DeviceTypeID> = mutableListOf(deviceTypeId)
        val newDeviceMacAddress: MutableList<MacAddress> = mutableListOf(macAddress)
        for (i in status.lastDeviceTypeId.indices) {
            if (status.lastDeviceTypeId[i] != deviceTypeId || status.lastConnectedDevice[i] != macAddress) {
                newDeviceTypeId.add(status.lastDeviceTypeId[i])
                newDeviceMacAddress.add(status.lastConnectedDevice[i])
            }
        }
        status.lastDeviceTypeId = newDeviceTypeId
        status.lastConnectedDevice = newDeviceMacAddress
    }

    /**
     * Delete the last connected device.
     */
    internal fun deleteLastConnectedDevice(deviceTypeId: DeviceTypeID, macAddress: MacAddress) {
        if (status.lastDeviceTypeId.size != status.lastConnectedDevice.size) {
            // This should not happen.
            status.lastDeviceTypeId = listOf()
            status.lastConnectedDevice = listOf()
        } else {
            val newDeviceTypeId: MutableList<DeviceTypeID> = mutableListOf()
            val newDeviceMacAddress: MutableList<MacAddress> = mutableListOf()
            for (i in status.lastDeviceTypeId.indices) {
                if (status.lastDeviceTypeId[i] != deviceTypeId || status.lastConnectedDevice[i] != macAddress) {
                    newDeviceTypeId.add(status.lastDeviceTypeId[i])
                    newDeviceMacAddress.add(status.lastConnectedDevice[i])
                }
            }
            status.lastDeviceTypeId = newDeviceTypeId
            status.lastConnectedDevice = newDeviceMacAddress
        }
    }

    /**
     * Returns whether the specified device is bonded.
     */
    fun isBondedDevice(macAddress: MacAddress): Boolean {
        return bluetooth?.isBondedDevice(macAddress) ?: false
    }

    /**
     * Returns the BluetoothDevice object of the specified device.
     */
    fun getBluetoothDevice(macAddress: MacAddress): BluetoothDevice? {
        return bluetooth?.getBluetoothDevice(macAddress)
    }

    /**
     * Returns the name of the currently connected device.
     */
    fun getDeviceName(): String? {
        val deviceTypeId = getLastDeviceTypeID()
        val connectedDevice = getConnectedDevice()
        return if (connectedDevice == null) {
            null
        } else {
            val deviceId = DeviceInfoID(deviceTypeId.id, connectedDevice.toString())
            authenticator.getDeviceName(deviceId)
        }
    }

    /**
     * Returns the array of user EQ parameters.
     */
    fun getMbh001UserEq(): Array<EqInfo> {
        return status.mbh001UserEqInfoArray
    }

    /**
     * Save the user EQ to the shared preferences.
     */
    fun updateMbh001UserEq(index: Int, eqInfo: EqInfo): Boolean {
        // Only indices 0 to 4 are stored; any other index is refused with false and nothing is
        // saved.
        if (index !in 0 until 5) {
            return false
        } else {
            status.mbh001UserEqInfoArray[index] = eqInfo
            status.saveToPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE))
            return true
        }
    }

    /**
     * Send a request to the MBH001 service.
     * If the request fails, it is retried after 200 ms and elapsedTime is increased.
     * If elapsedTime reaches REQUEST_TIMEOUT_MS, the device is disconnected forcibly and
     * the service connection is reset.
     * Called by fragments.
     */
    fun sendRequest(request: Any, elapsedTime: Int = 0) {
        when (request) {
            is Mbh001Request -> {
                if (isTestModeEnabled()) {
                    // In test mode, regard the request has been completed successfully.
                    Log.i("nwm", "$CTAG.sendRequest: ${request.type}, $elapsedTime (test mode)")
                } else if (elapsedTime >= REQUEST_TIMEOUT_MS) {
                    // A timeout has occurred.
                    Log.w("nwm", "$CTAG.sendRequest: Disconnecting and resetting Mbh001Service due to timeout: ${request.type}")

                    // Force to disconnect.
                    disconnectMbh001(true)

                    // Reset the service connection.
                    mbh001ServiceConnection.reset()
                } else if (mbh001ServiceConnection.isBound &&
                    (status.deviceServiceStatus == DeviceServiceState.INITIALIZING ||
                    status.deviceServiceStatus == DeviceServiceState.CONNECTED)) {
                    Log.i("nwm", "$CTAG.sendRequest: ${request.type}")
                    launchIO {
                        if (!mbh001ServiceConnection.sendRequest(request)) {
                            // Failed to send the request. Retry after a brief time.
                            Log.i("nwm", "$CTAG.sendRequest: ${request.type}, $elapsedTime (${status.deviceServiceStatus})")
                            delay(200)
                            // Each retry adds 200 ms to elapsedTime, so with REQUEST_TIMEOUT_MS =
                            // 5000 a request that keeps failing is retried 25 times (0, 200, ...,
                            // 4800) before the 5000 branch forces a disconnect and reset.
                            sendRequest(request, elapsedTime + 200)
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Returns the agreed privacy policy version and the privacy policy text.
     */
    fun getAgreedPrivacyPolicy(): Pair<Int?, String?> {
        return Pair(status.agreedPolicyVersion, status.policyText)
    }

    /**
     * Returns the agreed EULA version and the EULA text.
     */
    fun getAgreedEula(): Pair<Int?, String?> {
        return Pair(status.agreedEulaVersion, status.eulaText)
    }

    /**
     * Set the screen rotation enabled/disabled state.
     */
    fun enableRotation(enabled: Boolean) {
        requestedOrientation = if (enabled) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    /**
     * Close the soft keyboard.
     */
    fun closeKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Enter the test mode without device connection.
     */
    fun enableTestMode(deviceTypeId: DeviceTypeID) {
        val sharedPreferencesEditor = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit()
        sharedPreferencesEditor.putInt(Status.KEY_TEST_MODE, deviceTypeId.id)
        // Only preferences are written here; status.testMode takes the new value on the next cold
        // start, when loadFromPreferences runs.
        sharedPreferencesEditor.commit()
    }

    /**
     * Returns true is the application is running in test mode.
     */
    fun isTestModeEnabled(): Boolean {
        return status.testMode != DeviceTypeID.NONE
    }

    /**
     * Returns the current fragment.
     */
    private fun getCurrentFragment(): Fragment? {
        return navHostFragment.childFragmentManager.primaryNavigationFragment
    }

    /**
     * Returns the application version number.
     * @return The application version number, or null, which means an error occured.
     */
    fun getAppVersion(): Int? {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        }
        // An unparsable versionName gives null, and fetchNews then returns an empty list.
        return try {
            parseVersion(packageInfo.versionName)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Called by the fragment.
     */
    fun launchMain(block: suspend () -> Unit) {
        // Every block runs on mainScope, so all pending work is cancelled by mainScope.cancel() in
        // onDestroy(); a suspended block never resumes after the activity is destroyed.
        mainScope.launch(Dispatchers.Main, block = LaunchMainBlock(block))
    }

    /**
     * Called by the fragment.
     */
    fun launchIO(block: suspend () -> Unit) {
        // Same scope as launchMain, but on the IO dispatcher; callers hop back with launchMain
        // before touching views, as fetchNews() and fetchLatestFirmware() do.
        mainScope.launch(Dispatchers.IO) {
            runLaunchIOBlock(block)
        }
    }

    /**
     * Show a toast.
     */
    fun showToast(messageId: Int) {
        showToast(resources.getString(messageId))
    }

    /**
     * Show a toast.
     */
    fun showToast(message: String) {
        // A Toast must be created on the main looper, so calls from other threads, such as a
        // fragment's timer, are moved to the main thread.
        if (mainLooper.isCurrentThread) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        } else {
            launchMain {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The touch listener for a scroll view.
     */
    class ScrollTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            // Taking the touch stops the parent from scrolling while this text view scrolls;
            // releasing it on ACTION_UP hands it back, and performClick() keeps accessibility
            // click handling. Returning false lets the view still scroll.
            if (motionEvent != null && (motionEvent.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                view?.parent?.requestDisallowInterceptTouchEvent(false)
                view?.performClick()
            } else {
                view?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            return false
        }
    }
}
