package net.veldemex.nwm.bluetooth

import android.app.Activity
import android.os.Bundle
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat

import kotlinx.coroutines.delay

import net.veldemex.nwm.dialog.AlertDialogFragment
import net.veldemex.nwm.dialog.AlertDialogListener
import net.veldemex.nwm.dialog.BTAdapterDisabledDialog
import net.veldemex.nwm.dialog.BTPermissionDeclinedDialog
import net.veldemex.nwm.dialog.BTPermissionRationaleDialog

/** Manages the boiler plate instructions for ensuring that BT is available.
 * The instructions here are dependent of the Activity context as they depend on the
 * Activity callback result of request for permission, and enabling the adapter...
 * The Activity instance used here is the one used to instantiate Bluetooth.
 * The objective of this BTEnabler is make sure BT is usable.
 * This will prompt the user for permission (if needed) and
 * prompt the user to enable the bt adapter.
 */
class BTEnabler (
    private val savedInstanceState: Bundle?
    ) : AlertDialogListener {

    companion object {
        //ctag
        const val CTAG = "BTEnabler"
        //savedInstanceState keys
        const val KEY_STATE = "BTEnabler_state"
    }

    /**
     * setBluetooth must be called before ensureAvailable. Otherwise this lateinit property throws
     * on first access.
     */
    private lateinit var bluetooth: Bluetooth

    /**
     * The terminal states are the values ensureAvailable returns. The transient and waiting states
     * only exist while the loop is running.
     */
    enum class State {
        INIT, //Transient
        PERMISSION_RATIONALE, //to show the permission rationale
        PERMISSION_REQUESTING,
        PERMISSION_DECLINED,
        UNAVAILABLE_DECLINED, //Terminal state
        ADAPTER_ENABLING, //Transient
        ADAPTER_DISABLED,
        UNAVAILABLE_DISABLED, //Terminal state
        AVAILABLE, //Terminal state
    }

    private var state: State = State.INIT
    private var stateChanging: Boolean = false

    fun setBluetooth(bluetoothObject: Bluetooth) {
        bluetooth = bluetoothObject
    }

    /**
     * A restored transient state (for example ADAPTER_ENABLING) makes ensureAvailable wait for a
     * callback, so it depends on that result still being delivered after recreation.
     */
    init {
        if (savedInstanceState != null) {
            // An unknown or missing saved name makes valueOf throw, and the state falls back to
            // INIT. The empty-string default exists only to reach that fallback.
            state = try {
                State.valueOf( savedInstanceState.getString(KEY_STATE) ?: ""
                )
            } catch(_: Exception) {
                State.INIT
            }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_STATE, state.toString() )
    }


    /** Suspends until the state machine settles.
     * Only makes sure that BT is available in IMMEDIATE terms.
     * If not available, it will return a non-AVAILABLE state.
     */
    suspend fun ensureAvailable(): State {
        var prevState = state

        // Set before the callbacks are registered, so a result delivered while the loop starts
        // cannot have its stateChanging = false overwritten by this assignment.
        stateChanging = true
        bluetooth.mainActivity.apply {
            addAlertDialogListener(this@BTEnabler)
            setRequestPermissionCallback { onPermissionGranted(it) }
            setEnableAdapterCallback { onAdapterEnabled(it) }
        }

        Log.i("nwm","$CTAG.${this::ensureAvailable.name}: start on $state")
        val ctag = "$CTAG.${this::ensureAvailable.name}"

        // Each pass checks the flag before waiting, so a callback or dialog listener that clears
        // stateChanging ends the loop on the next check. States that only wait for a callback fall
        // through the when and poll again after 500 ms.
        while (stateChanging) {
            when (state) {
                State.INIT -> {
                    if (bluetooth.hasPermission()){
                        if (bluetooth.isAdapterEnabled()){
                            state = State.AVAILABLE
                            stateChanging = false
                        } else {
                            state = State.ADAPTER_ENABLING
                            bluetooth.mainActivity.launchEnableAdapter()
                            //Gotta wait for the ActivityCallback to continue from here
                        }
                    } else {
                        // The rationale check looks only at BLUETOOTH_CONNECT, even when the
                        // requested set is the pre-S set.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                bluetooth.mainActivity,
                                android.Manifest.permission.BLUETOOTH_CONNECT)
                        ) {
                            state = State.PERMISSION_RATIONALE
                            BTPermissionRationaleDialog().show(bluetooth.mainActivity)
                            //Gotta wait for the listener to continue from here
                        } else {
                            state = State.PERMISSION_REQUESTING
                            requestPermission()
                            //Gotta wait for the ActivityCallback to continue from here
                        }
                    }
                }
                State.PERMISSION_RATIONALE -> {
                    //Still handling this one.
                    //Gotta wait for the listener to continue from here
                }
                State.PERMISSION_REQUESTING -> {
                    //This is ensured by onPermissionGranted
                    //Gotta wait for the ActivityCallback to continue from here
                }
                State.PERMISSION_DECLINED -> {
                    //Still handling this one.
                    //Gotta wait for the listener to continue from here
                }
                // A terminal state restored from a previous call or from the saved bundle is not
                // returned directly. A new call reopens the flow here, and the same holds for
                // UNAVAILABLE_DISABLED below.
                State.UNAVAILABLE_DECLINED -> {
                    //Assume the user has changed their mind and now wants to enable this feature.
                    //Bounce back to rationale to see what can be done about the declined permission.
                    state = State.PERMISSION_RATIONALE
                    BTPermissionRationaleDialog().show(bluetooth.mainActivity)
                    //Gotta wait for the listener to continue from here
                }
                State.ADAPTER_ENABLING -> {
                    //This is ensured by onAdapterEnabled
                    //Gotta wait for the ActivityCallback to continue from here
                }
                State.ADAPTER_DISABLED -> {
                    //Still handling this one.
                    //Gotta wait for the listener to continue from here
                }
                State.UNAVAILABLE_DISABLED -> {
                    //Assume the user has changed their mind and now wants to enable this feature.
                    //Attempt to properly enable the adapter.
                    state = State.ADAPTER_ENABLING
                    bluetooth.mainActivity.launchEnableAdapter()
                    //Gotta wait for the ActivityCallback to continue from here
                }
                // AVAILABLE is checked again because it may have been restored from a saved
                // bundle. If the check fails, the machine restarts from INIT and runs again on the
                // next pass.
                State.AVAILABLE -> {
                    //Take this opportunity to validate our assumption of this BTEnabler state.
                    if (bluetooth.isAvailable()) {
                        stateChanging = false
                    } else {
                        state = State.INIT //Also, consider initialising all bluetooth dependencies (adapter, etc)
                    }
                }
            }
            //For those asynchronous callbacks we can just create an interval that will loop back to
            //see what's happening.
            if (stateChanging) delay(500)

            //Debug the flow of the state machine
            if (prevState != state) {
                Log.i("nwm","$ctag: $prevState -> $state")
                prevState = state
            }
        }

        // Callbacks and the dialog listener are removed once the loop settles, so a late result or
        // dialog event cannot change state after the caller has received it.
        bluetooth.mainActivity.apply {
            setEnableAdapterCallback(null)
            setRequestPermissionCallback(null)
            removeAlertDialogListener(this@BTEnabler)
        }

        Log.i("nwm","$ctag: end on $state")

        return state
    }

    /**
     * The permission set depends on the API level. It must match the keys checked in
     * onPermissionGranted, otherwise allGranted is always false.
     */
    private fun requestPermission() {
        val permissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            arrayOf(
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, // API 31+ ignores FINE asked alone
            )
        } else {
            arrayOf(
                android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        bluetooth.mainActivity.launchRequestPermission(permissions)
    }

    private fun onPermissionGranted(permissionMap: Map<String, Boolean>) {
        permissionMap.keys.forEach { permission ->
            Log.i("nwm", "$CTAG.${this::onPermissionGranted.name}: $permission -> ${permissionMap[permission]}")
        }

        // A missing key or a false value counts as declined, so an empty map (for example, a
        // cancelled request) leads to PERMISSION_DECLINED.
        val allGranted = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            permissionMap[android.Manifest.permission.BLUETOOTH_CONNECT] == true &&
            permissionMap[android.Manifest.permission.BLUETOOTH_SCAN] == true &&
            permissionMap[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
        } else {
            permissionMap[android.Manifest.permission.BLUETOOTH] == true &&
            permissionMap[android.Manifest.permission.BLUETOOTH_ADMIN] == true &&
            permissionMap[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
        }

        if (allGranted) {
            if (bluetooth.isAdapterEnabled()) {
                state = State.AVAILABLE
                stateChanging = false
            } else {
                state = State.ADAPTER_ENABLING
                bluetooth.mainActivity.launchEnableAdapter()
            }
        } else {
            state = State.PERMISSION_DECLINED
            BTPermissionDeclinedDialog().show(bluetooth.mainActivity)
        }
    }

    /**
     * Any result other than RESULT_OK, including a cancel, is treated as the adapter staying
     * disabled.
     */
    private fun onAdapterEnabled(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            state = State.AVAILABLE
            stateChanging = false
        } else {
            state = State.ADAPTER_DISABLED
            BTAdapterDisabledDialog().show(bluetooth.mainActivity)
        }
    }

    /**
     * Returns true for every event on the three dialog tags this class shows, so they count as
     * handled here even when ignored. Any other tag returns false for other listeners.
     */
    override fun onAlertDialogEvent(dialogTag: String, eventType: AlertDialogFragment.EventType
    ): Boolean {
        when(dialogTag) {
            "BTPermissionRationaleDialog" -> {
                when(eventType) {
                    AlertDialogFragment.EventType.PositiveButtonClicked -> {
                        //User would like to know why the permission is needed.
                        //Request the permission again and hope for the best.
                        state = State.PERMISSION_REQUESTING
                        requestPermission()
                        return true
                    }
                    // A cancel on the rationale dialog re-requests the permissions, just like the
                    // positive button. It never ends the flow.
                    AlertDialogFragment.EventType.Canceled -> {
                        //User clicked outside of dialog... The intent should be the same as
                        //when they've clicked No (which is not available here).
                        state = State.PERMISSION_REQUESTING
                        requestPermission()
                        return true
                    }
                    else -> {
                        //The dialog is ours even if this event is ignored
                        return true
                    }
                }
            }
            "BTPermissionDeclinedDialog" -> {
                when(eventType) {
                    // This dialog ends the flow. Both dismissal paths settle on
                    // UNAVAILABLE_DECLINED and stop the loop.
                    AlertDialogFragment.EventType.PositiveButtonClicked -> {
                        //User has been notified that the permission is needed.
                        //But, they are still decided to just leave it blank. (Leaving Bluetooth functionality unavailable for them)
                        state = State.UNAVAILABLE_DECLINED
                        stateChanging = false
                        return true
                    }
                    AlertDialogFragment.EventType.Canceled -> {
                        //If they click outside the dialog, the intent should be the same as
                        //if they decided to not grant permission (No)
                        state = State.UNAVAILABLE_DECLINED
                        stateChanging = false
                        return true
                    }
                    else -> {
                        //The dialog is ours even if this event is ignored
                        return true
                    }
                }
            }
            "BTAdapterDisabledDialog" -> {
                when(eventType) {
                    // Both dismissal paths settle on UNAVAILABLE_DISABLED and stop the loop.
                    AlertDialogFragment.EventType.PositiveButtonClicked -> {
                        //User has been notified that the adapter needs to be enabled.
                        //But, they still decided to leave it disabled. (Leaving Bluetooth functionality unavailable for them)
                        state = State.UNAVAILABLE_DISABLED
                        stateChanging = false
                        return true
                    }
                    AlertDialogFragment.EventType.Canceled -> {
                        //If they click outside the dialog, the intent should be the same as
                        //if they decided to not enable the bluetooth adapter (No)
                        state = State.UNAVAILABLE_DISABLED
                        stateChanging = false
                        return true
                    }
                    else -> {
                        //The dialog is ours even if this event is ignored
                        return true
                    }
                }
            }
            else -> {
                return false
            }
        }
    }

}
