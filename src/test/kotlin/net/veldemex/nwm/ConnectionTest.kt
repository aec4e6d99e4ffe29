/*
 * Covers device selection, MBH001 pairing and fitting, and connecting and losing the headset, with
 * an Mbh001Headset put in reach through Robolectric's Bluetooth shadows. Tests either walk a new
 * user from Home to pairing and fitting, or start from a stored last device through
 * startWithHeadset and connectHeadset. They then poll with settle, which also runs the app's
 * services. The headset field holds whatever headset a test put in reach, so @After can send it
 * away, wait for Mbh001Service to end and stop the server. Dialogs are answered through
 * ShadowDialog, permissions by calling onRequestPermissionsResult directly, and results read from
 * toasts, destinations and MainActivity's connection state.
 */
package net.veldemex.nwm

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import net.veldemex.nwm.AppTestSupport.HEADSET_ADDRESS
import net.veldemex.nwm.AppTestSupport.agreeBefore
import net.veldemex.nwm.AppTestSupport.connectHeadset
import net.veldemex.nwm.AppTestSupport.grantBluetooth
import net.veldemex.nwm.AppTestSupport.prefs
import net.veldemex.nwm.AppTestSupport.readyDrawer
import net.veldemex.nwm.AppTestSupport.runningService
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.AppTestSupport.startWithHeadset
import net.veldemex.nwm.mbh001.Mbh001Service
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.ui.LocalWebViewClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Device selection, pairing, fitting, connecting and disconnecting the headset. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val server = startServer()
    /**
     * Set by every test that puts a headset in reach, so that teardown can end its connection.
     */
    private var headset: Mbh001Headset? = null

    @After
    fun stop() {
        // Sending the headset away first lets the service end; settle's result is ignored, so
        // teardown does not fail if the service lingers.
        headset?.goAway()
        settle { runningService(Mbh001Service::class.java) == null }
        server.stop()
    }

    private fun destination(activity: MainActivity) =
        Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    /**
     * showedToast matches any toast shown so far, not only the latest.
     */
    private fun toastShown(id: Int) = settle { ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id)) }

    /** A new user's way from Home to the pairing instructions: Pairing, then the MBH001. */
    private fun openPairing(): MainActivity {
        // With an agreement but no stored device, Home shows the no-device Pairing button.
        agreeBefore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pairing = activity.findViewById<View>(R.id.home_nodevice_pairing_button)
        assertTrue(settle { pairing.shown() })
        pairing.performClick()
        assertTrue(settle { destination(activity) == R.id.deviceSelectionFragment })
        activity.findViewById<View>(R.id.deviceselection_mbh001_button).performClick()
        assertTrue(settle { destination(activity) == R.id.mbh001PairingFragment })
        return activity
    }

    private fun openFitting() = openPairing().also { activity ->
        activity.findViewById<View>(R.id.mbh001pairing_next_button).performClick()
        assertTrue(settle { destination(activity) == R.id.mbh001FittingFragment })
    }

    /**
     * The default is an unbonded headset that accepts bonding, so fitting has to bond it.
     */
    private fun putHeadsetInReach(bonded: Boolean = false, bondable: Boolean = true) = Mbh001Headset(HEADSET_ADDRESS, "MBH001", "1.0.1").also {
        it.setBonded(bonded)
        it.setBondable(bondable)
        it.putInReach(RuntimeEnvironment.getApplication())
        headset = it
    }

    /**
     * Declaring the location feature makes the location switch matter to the app's fitting checks.
     */
    private fun locationOn(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)
    }

    private fun clickNext(activity: MainActivity) = activity.findViewById<View>(R.id.mbh001fitting_next_button).performClick()

    /** Clicks OK on the dialog showing [message]. */
    private fun clickDialogOk(message: Int) {
        val text = RuntimeEnvironment.getApplication().getString(message)
        assertTrue(settle {
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            dialog?.isShowing == true && dialog.findViewById<TextView>(android.R.id.message)?.text == text
        })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The last permission request already answered; answerPermissions compares by identity, so it
     * waits for a new request instead of answering the same one twice.
     */
    private var answered: Any? = null

    private fun answerPermissions(activity: MainActivity, granted: Boolean) {
        assertTrue(settle { shadowOf(activity).lastRequestedPermission.let { it != null && it !== answered } })
        val request = shadowOf(activity).lastRequestedPermission
        answered = request
        // Granting on the application before the callback makes later permission checks see the
        // grant; a denial leaves them ungranted.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result per requested permission, all granted or all denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun deviceSelectionShowsPairingThenFitting() {
        val activity = openPairing()
        val webView = activity.findViewById<WebView>(R.id.mbh001pairing_animation)
        val url = shadowOf(webView).lastLoadedUrl
        // The pairing animation loads through the appassets host, which the LocalWebViewClient
        // serves from assets.
        assertEquals("https://appassets.androidplatform.net/assets/mbh001_pairing.html", url)
        val client = shadowOf(webView).webViewClient as LocalWebViewClient
        // A minimal GET request for the loaded URL, enough for the client to return the asset
        // page.
        val page = client.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        assertTrue(page.data.readBytes().decodeToString().contains("<html", ignoreCase = true))

        // The note opens the FAQ URL from resources in a browser intent.
        activity.findViewById<View>(R.id.mbh001pairing_note).performClick()
        val faq = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, faq.action)
        assertEquals(Uri.parse(activity.getString(R.string.mbh001pairing_faq_url)), faq.data)

        activity.findViewById<View>(R.id.mbh001pairing_next_button).performClick()
        assertTrue(settle { destination(activity) == R.id.mbh001FittingFragment })
    }

    @Test
    fun fittingAsksForBluetoothThenBondsAndConnectsTheFoundHeadset() {
        val app = RuntimeEnvironment.getApplication()
        locationOn(true)
        // A rationale forced for BLUETOOTH_CONNECT makes each try show the rationale dialog before
        // the request; without grantBluetooth the adapter is still off.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true)
        putHeadsetInReach()
        val activity = openFitting()

        // Declined: the rationale, the request, then the declined dialog end the try.
        clickNext(activity)
        clickDialogOk(R.string.btpermissionrationaledialog_message)
        answerPermissions(activity, granted = false)
        clickDialogOk(R.string.btpermissiondeclineddialog_message)
        assertTrue(toastShown(R.string.mbh001fitting_bt_not_available))

        // Granted, and the adapter switched on when asked.
        clickNext(activity)
        clickDialogOk(R.string.btpermissionrationaledialog_message)
        answerPermissions(activity, granted = true)
        var enable: Intent? = null
        assertTrue(settle {
            // Drains the recorded for-result intents until the enable request, dropping any others
            // before it.
            enable = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
                .firstOrNull { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
            enable != null
        })
        // The adapter is switched on before the result arrives, so the app sees it on when
        // handling RESULT_OK.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null)

        // Bonding and connecting end with navigation back to Home.
        assertTrue(settle(20000) { destination(activity) == R.id.homeFragment })
        assertTrue(toastShown(R.string.mainactivity_connected))
        assertTrue(activity.isMbh001Connected())
        assertTrue(headset!!.isBonded)
    }

    /** Next with Bluetooth ready ends with [message], the fitting screen ready for another try. */
    private fun fittingEndsWith(message: Int, timeoutMs: Long = 10000) {
        // Permissions and adapter are ready, so Next goes straight to the search without dialogs;
        // afterwards Next is enabled again and no Mbh001Service runs.
        grantBluetooth()
        val activity = openFitting()
        clickNext(activity)
        assertTrue(settle(timeoutMs) { ShadowToast.showedToast(activity.getString(message)) })
        assertTrue(settle { activity.findViewById<View>(R.id.mbh001fitting_next_button).isEnabled })
        assertTrue(runningService(Mbh001Service::class.java) == null)
    }

    @Test
    fun fittingFindingNothingIn30sSaysSo() {
        locationOn(true)
        // No headset is in reach, so the toast only comes once the search runs out; the wait is
        // raised to 40 s to cover it.
        fittingEndsWith(R.string.mbh001fitting_not_found, timeoutMs = 40000)
    }

    @Test
    fun fittingWithLocationOffSaysSo() {
        locationOn(false)
        putHeadsetInReach()
        fittingEndsWith(R.string.mbh001fitting_location_disabled)
    }

    @Test
    fun fittingWhenBondingFailsSaysSo() {
        locationOn(true)
        // A headset that refuses bonding makes fitting end with the pairing-failed toast.
        putHeadsetInReach(bondable = false)
        fittingEndsWith(R.string.mbh001fitting_pairing_failed)
    }

    @Test
    fun homeConnectReconnectsTheLastDevice() {
        val (activity, headset) = startWithHeadset()
        this.headset = headset
        // A level of 57 is shown as "57%" with the battery_60 image.
        headset.batteryLevel = 57
        activity.findViewById<View>(R.id.home_mbh001_connect_button).performClick()
        val indicator = activity.findViewById<View>(R.id.home_mbh001_connecting_indicator)
        // The connecting indicator takes height while connecting and collapses to 0 once
        // connected, when the sound area appears.
        assertTrue(settle { indicator.layoutParams.height != 0 })
        assertTrue(settle(20000) { activity.isMbh001Connected() })
        assertTrue(toastShown(R.string.mainactivity_connected))
        val percent = activity.findViewById<TextView>(R.id.home_mbh001_battery_percent)
        assertTrue(settle { percent.text == "57%" })
        assertEquals(R.drawable.battery_60, shadowOf(activity.findViewById<ImageView>(R.id.home_mbh001_battery_image).drawable).createdFromResId)
        assertEquals(R.drawable.home_mbh001_darkgray, shadowOf(activity.findViewById<ImageView>(R.id.home_mbh001).drawable).createdFromResId)
        assertEquals(0, indicator.layoutParams.height)
        assertTrue(activity.findViewById<View>(R.id.home_mbh001_sound_button_area).layoutParams.height != 0)
        assertTrue(activity.findViewById<View>(R.id.home_mbh001_operation_button).isEnabled)
        // The default firmware 1.0.1 connects as SPP+RACE.
        assertEquals("SPP+RACE", activity.getMbh001ConnectionMode())
    }

    @Test
    fun laterStartReconnectsTheSavedDevice() {
        grantBluetooth()
        agreeBefore()
        headset = putHeadsetInReach(bonded = true)
        // Unlike startWithHeadset, MainActivity_ConnectedDevice is also stored, so the start
        // reconnects without pressing Connect.
        prefs().edit().putString("MainActivity_LastDeviceTypeID", "MBH001_BLACK")
            .putString("MainActivity_LastConnectedDevice", HEADSET_ADDRESS)
            .putString("MainActivity_ConnectedDevice", HEADSET_ADDRESS).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(settle(20000) { activity.isMbh001Connected() })
    }

    @Test
    fun gattFirmwareConnectsInGattMode() {
        // Firmware 1.0.0 connects as SPP+GATT, and the headset sees its GATT connection.
        val (activity, headset) = connectHeadset("1.0.0")
        this.headset = headset
        assertEquals("SPP+GATT", activity.getMbh001ConnectionMode())
        assertTrue(headset.isGattConnected)
    }

    @Test
    fun failedGattRunsSppOnly() {
        val (activity, headset) = startWithHeadset("1.0.0")
        this.headset = headset
        // With GATT unavailable, firmware 1.0.0 falls back to SPP alone, and the sound button area
        // stays collapsed.
        headset.setGattAvailable(false)
        activity.findViewById<View>(R.id.home_mbh001_connect_button).performClick()
        assertTrue(settle(20000) { activity.isMbh001Connected() })
        assertEquals("SPP", activity.getMbh001ConnectionMode())
        assertTrue(settle { activity.findViewById<View>(R.id.home_mbh001_sound_button_area).layoutParams.height == 0 })
    }

    @Test
    fun headsetGoingAwayTakesTheDeviceScreenHome() {
        val (activity, headset) = connectHeadset()
        this.headset = headset
        activity.readyDrawer().findViewById<View>(R.id.drawer_device1_button).performClick()
        assertTrue(settle { destination(activity) == R.id.mbh001DeviceFragment })
        // Losing the headset on the device screen shows the disconnected toast, returns to Home's
        // unconnected layout and ends Mbh001Service.
        headset.goAway()
        assertTrue(toastShown(R.string.mainactivity_disconnected))
        assertTrue(settle { destination(activity) == R.id.homeFragment })
        assertTrue(settle { activity.findViewById<View>(R.id.home_mbh001_layout_unconnected).shown() })
        assertTrue(settle { runningService(Mbh001Service::class.java) == null })
    }
}
