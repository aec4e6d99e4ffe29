package net.veldemex.nwm.mbh001.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Timer
import java.util.TimerTask
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.bluetooth.BTEnabler
import net.veldemex.nwm.data.DeviceTypeID
import net.veldemex.nwm.finder.FinderError
import net.veldemex.nwm.ui.LocalWebViewClient
import net.veldemex.nwm.util.MacAddress
import net.veldemex.nwm.util.showView

/*

Mbh001FittingFragment : Device fitting on MBH001

Procedure:
  1. Enable bluetooth.
  2. Start scanning 'MBH001_BLACK' and 'MBH001_GRAY' devices.
  3. After some device was detected:
     a. Stop scanning.
     b. Bond the device if not bonded.
     c. Connect to the service of this device.

*/

class Mbh001FittingFragment : Fragment() {

    private lateinit var messageText: TextView //notification text
    private lateinit var indicator: View       //busy indicator
    private lateinit var nextButton: Button    //'Next' button: only enabled in the INIT state

    private lateinit var mainActivity: MainActivity //MainActivity instance

    private var btEnabler: BTEnabler? = null   //Bluetooth enabler

    //===================
    // Fragment state
    //===================
    private var status = Status()

    enum class State { //=== Fragment states ===
        INIT,      //initial state
        ENABLING,  //enabling bluetooth
        SCANNING,  //scanning target device
        CONNECTING //connecting to target device
    }

    private class Status { //=== Fragment status data ===
        companion object {
            const val KEY_CURRENT_STATE = "Mbh001FittingFragment_CurrentState"
            const val KEY_FINDER_SERVICE_START_TIME = "Mbh001FittingFragment_FinderServiceStartTime"
        }

        var currentState: State = State.INIT //current state
        var finderServiceStartTime = 0L      //start time of bluetooth scanning

        fun loadFromBundle(bundle: Bundle?) {
            if (bundle != null) {
                // A missing key falls back to INIT, and an unknown name is caught below, so a bad
                // bundle always yields INIT.
                val currentStateStr = bundle.getString(KEY_CURRENT_STATE) ?: State.INIT.toString()
                currentState = try {
                    State.valueOf(currentStateStr)
                } catch (e: Exception) {
                    State.INIT
                }
                // 0 means no scan start was recorded.
                finderServiceStartTime = bundle.getLong(KEY_FINDER_SERVICE_START_TIME, 0L)
            }
        }

        fun saveToBundle(bundle: Bundle) {
            bundle.putString(KEY_CURRENT_STATE, currentState.toString())
            bundle.putLong(KEY_FINDER_SERVICE_START_TIME, finderServiceStartTime)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the host activity to be MainActivity; any other host throws ClassCastException.
        mainActivity = context as MainActivity
        btEnabler = BTEnabler(savedInstanceState)
        status.loadFromBundle(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs again on every view creation, so the Bluetooth object is refreshed after
        // recreation.
        btEnabler!!.setBluetooth(mainActivity.bluetooth!!)

        //Automatically generated UI resources
        val rootView = inflater.inflate(R.layout.fragment_mbh001_fitting, container, false)

        messageText = rootView.findViewById(R.id.mbh001fitting_message)         //notification message
        indicator = rootView.findViewById(R.id.mbh001fitting_indicator) //busy indicator
        nextButton = rootView.findViewById(R.id.mbh001fitting_next_button) //button: 'Next'
        nextButton.setOnClickListener { onNextButtonClicked() }

        //Animation
        val webView = rootView.findViewById<WebView>(R.id.mbh001fitting_animation)
        webView.webViewClient = LocalWebViewClient(mainActivity)
        webView.loadUrl("https://appassets.androidplatform.net/assets/mbh001_fitting.html")

        //Timers
        when (status.currentState) {
            // After recreation in SCANNING the finder is assumed to be still running, so only the
            // polling timer is recreated and no new scan is started.
            State.SCANNING -> startFinderServiceTimer(false)
            else -> {
            }
        }

        //Finalize view setting
        mainActivity.enableSwipeDrawer(false) //disable swipe drawer
        mainActivity.enableRotation(true) //enable screen rotation

        //Update UI state
        updateView()

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        btEnabler?.onSaveInstanceState(outState)
        status.saveToBundle(outState)
    }

    override fun onDetach() {
        //Stop scanning if starting the fragment transition
        if (status.currentState == State.SCANNING) {
            // The finder is stopped only when the fragment is really being removed. On a
            // configuration change it keeps scanning and the recreated fragment resumes polling
            // it.
            if (isRemoving) {
                mainActivity.stopFinder()
            }
            // The timer is cancelled in both cases, because its task refers to this fragment
            // instance.
            stopFinderServiceTimer()
        }
        super.onDetach()
    }

    //---------------------
    // View interface
    //---------------------

    //Update UI state
    private fun updateView() {
        //Guard against detached state
        if (context == null) {
            return
        }

        mainActivity.launchMain {
            // Only INIT accepts 'Next', so a second tap cannot start another pairing.
            nextButton.isEnabled = status.currentState == State.INIT //enable/disable 'Next' button
            var shouldShowIndicator = false //true if we should rotate busy indicator
            val msgText = when (status.currentState) {
                State.SCANNING -> { //scanning target device
                    shouldShowIndicator = true
                    mainActivity.resources.getString(R.string.mbh001fitting_status_scanning)
                }
                State.CONNECTING -> { //connecting to target device
                    shouldShowIndicator = true
                    mainActivity.resources.getString(R.string.mbh001fitting_status_connecting)
                }
                else -> {
                    mainActivity.resources.getString(R.string.mbh001fitting_message)
                }
            }

            //Update message text
            messageText.text = msgText

            //Show/hide busy indicator
            showView(indicator, shouldShowIndicator)
        }
    }

    // === Button actions ===

    //Start pairing if the button in the INIT state was clicked
    private fun onNextButtonClicked() {
        when (status.currentState) {
            State.INIT -> { //Start pairing
                mainActivity.disconnect() //disconnect devices

                Log.i("nwm", "$CTAG.onNextButtonClicked: Start pairing.")

                //Enter the ENABLING state
                setState(State.ENABLING)
            }
            else -> { //This should not occur
            }
        }
    }

    //State management
    internal fun setState(newState: State) {
        //Validate state transitions
        val currentState = status.currentState
        // The transition table also drives side effects. Entering ENABLING from INIT enables
        // Bluetooth, and entering SCANNING from ENABLING starts the finder and timer. A disallowed
        // transition has no effect beyond a log line.
        val valid = when (currentState) {
            State.INIT -> {
                when (newState) {
                    State.ENABLING -> {
                        enableBluetooth()
                        true
                    }
                    else -> false
                }
            }
            State.ENABLING -> {
                when (newState) {
                    // Reaching SCANNING only through ENABLING ensures Bluetooth was confirmed
                    // available before the finder starts.
                    State.SCANNING -> { //start scanning only when entering from the ENABLING state
                        val targetTids = listOf(DeviceTypeID.MBH001_BLACK,
                                                DeviceTypeID.MBH001_GRAY)
                        mainActivity.startFinder( targetTids )
                        startFinderServiceTimer(true)
                        true
                    }
                    // Used when Bluetooth could not be made available.
                    State.INIT -> true
                    else -> false
                }
            }
            State.SCANNING -> {
                when (newState) {
                    // SCANNING -> INIT covers found-but-failed, finder error and timeout. The
                    // timer is stopped before each of these transitions.
                    State.CONNECTING,
                    State.INIT -> true
                    else -> false
                }
            }
            State.CONNECTING -> {
                when (newState) {
                    State.INIT -> true
                    else -> false
                }
            }
        }
        if (valid) {
            Log.w("nwm", "$CTAG.setState: ${status.currentState} -> $newState")
            status.currentState = newState
            updateView()
        } else {
            Log.w("nwm", "$CTAG.setState: Invalid state transition: ${status.currentState} -> $newState")
        }
    }

    //--------------------------------
    // Bluetooth enabling
    //--------------------------------
    private fun enableBluetooth() {
        mainActivity.launchMain {
            val logTag = "$CTAG.enableBluetooth"
            Log.i("nwm", "$logTag: Start.")

            //Ensure bluetooth is ready
            val result = btEnabler!!.ensureAvailable()
            Log.i("nwm", "$logTag: End: $result")

            //Proceed to next state
            if (result == BTEnabler.State.AVAILABLE) {
                setState(State.SCANNING) //proceed to SCANNING (scanning starts when entering this state)
            } else {
                mainActivity.showToast(R.string.mbh001fitting_bt_not_available) //show error notification message
                setState(State.INIT)
            }
        }
    }

    //--------------------------------
    // Called by MainActivity
    //--------------------------------
    fun onConnectionSucceeded() {
        //Guard against irregular occurrence
        if (status.currentState != State.CONNECTING) {
            return
        }

        mainActivity.launchMain {
            //Show notification message
            mainActivity.showToast(R.string.mainactivity_connected)

            //Navigate to home
            mainActivity.navigate(R.id.action_global_homeFragment)

            //Reset the state
            setState(State.INIT)
        }
    }

    fun onConnectionFailed() {
        //Guard against irregular occurrence
        if (status.currentState != State.CONNECTING) {
            return
        }

        //Show notification message
        mainActivity.showToast(R.string.mainactivity_connection_error)

        //Reset UI
        setState(State.INIT)
    }

    //--------------------------------
    // Device detection
    //--------------------------------
    companion object { //Constants
        const val CTAG = "Mbh001FittingFragment" //logging tag
        const val FINDER_TIMEOUT_MS = 30000L //timeout for scanning
    }

    private var finderServiceTimer: Timer? = null //timer (created and destroyed every time entering and exiting SCANNING state)

    //Create and start service timer
    //coldStart=true: started from ENABLING state
    //coldStart=false: started from reconfiguration (savedInstanceState != null)
    private fun startFinderServiceTimer(coldStart: Boolean) {
        // Runs on the Timer's background thread. UI changes go through setState/updateView, which
        // post to the main thread via launchMain.
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                val startTime = status.finderServiceStartTime
                val currentTime = System.currentTimeMillis()

                //The service successfully found devices (> 0)
                val foundList = mainActivity.getDeviceList()
                Log.i("nwm", "$CTAG.timerTask: List = ${foundList.joinToString(", ") {"${it.first}_${it.second.address}"}}")
                // Only the first found device is used. Scanning and the timer stop before bonding
                // so that later runs cannot start a second attempt.
                if (foundList.isNotEmpty()) {
                    //Stop scanning
                    mainActivity.stopFinder()

                    //Stop service timer
                    stopFinderServiceTimer()
                    // Cleared together with the timer so that a later cold start begins from a
                    // fresh value.
                    status.finderServiceStartTime = 0

                    //Find the first one from device list
                    val foundDevice = foundList.first()
                    val targetTid = foundDevice.first
                    val targetDev = foundDevice.second

                    //Obtain MAC address
                    val macAddress = try {
                        MacAddress.parse(targetDev.address) //may cause an exception
                    } catch (e: Exception) {
                        null
                    }
                    // An unparsable address ends this attempt: the state goes back to INIT with
                    // scanning and the timer already stopped.
                    if (macAddress == null) {
                        Log.w("nwm", "$CTAG.timerTask: Invalid MAC address: ${targetDev.address}")

                        //Show notification message
                        mainActivity.showToast(R.string.mbh001fitting_pairing_failed)

                        //Reset UI
                        setState(State.INIT)
                        return
                    }

                    //Bond the target device
                    if (mainActivity.isBondedDevice(macAddress)) { //bonding is not necessary
                        Log.i("nwm", "$CTAG.timerTask: Detected nwm device (already bonded): ${targetDev.address}")
                    } else { //bonding is necessary
                        // A true result only means bonding was started. The state still moves to
                        // CONNECTING without waiting for the bond to finish.
                        if (!targetDev.createBond()) { //starts bonding; does not block
                            //Failed to start bonding
                            Log.w("nwm", "$CTAG.timerTask: Bonding failed: ${targetDev.address}")

                            //Show notification message
                            mainActivity.showToast(R.string.mbh001fitting_pairing_failed)

                            //Reset UI
                            setState(State.INIT)
                            return
                        }
                        Log.i("nwm", "$CTAG.timerTask: Bonded nwm device: ${targetDev.address}")
                    }

                    //Enter the CONNECTING state
                    setState(State.CONNECTING)

                    //Connect to the found device
                    mainActivity.connect(targetTid, macAddress)
                    return
                }

                //The finder reported an error other than NONE and NO_FINDER_SERVICE
                val finderError = mainActivity.getFinderError()
                // NO_FINDER_SERVICE is not treated as fatal. It falls through to the timeout
                // check, so polling goes on until devices appear or 30 s pass.
                if ((finderError != FinderError.NONE) && (finderError != FinderError.NO_FINDER_SERVICE)) {
                    mainActivity.stopFinder()
                    stopFinderServiceTimer()
                    status.finderServiceStartTime = 0
                    Log.w("nwm", "$CTAG.timerTask: finderError=$finderError")
                    when (finderError) {
                        FinderError.LOCATION_DISABLED -> //system location is off
                            mainActivity.showToast(R.string.mbh001fitting_location_disabled)
                        else ->
                            mainActivity.showToast(R.string.mbh001fitting_pairing_failed)
                    }

                    setState(State.INIT) //reset UI
                    return
                }

                //No finder service (NO_FINDER_SERVICE) or error-free operation with no devices found (NONE)
                val elapsed = currentTime - startTime
                // Example: start at 1000 and now 31000 gives elapsed 30000, which times out. A
                // start time of 0 makes elapsed huge, so a restored SCANNING state without a start
                // time times out on the first run.
                if (elapsed >= FINDER_TIMEOUT_MS) {
                    Log.i("nwm", "$CTAG.timerTask: Timed out: Elapsed time = $elapsed ms")

                    //Stop scanning
                    mainActivity.stopFinder()

                    //Stop service timer
                    stopFinderServiceTimer()
                    status.finderServiceStartTime = 0

                    //Log with the scanning stop
                    Log.i("nwm", "$CTAG.timerTask: Scanning stopped due to time out.")

                    //Show notification message
                    mainActivity.showToast(R.string.mbh001fitting_not_found)

                    setState(State.INIT) //reset UI
                    return
                }
                Log.i("nwm", "$CTAG.timerTask: Elapsed time = $elapsed ms")
            }
        }

        if (coldStart) { //started from ENABLING state
            // Only a cold start resets the start time. After reconfiguration the restored value is
            // kept, so the 30 s timeout counts from the original start and is not restarted by
            // rotation.
            status.finderServiceStartTime = System.currentTimeMillis()
        }
        finderServiceTimer = Timer()
        // The first run comes 100 ms after scheduling, then every 1000 ms, so a 30000 ms timeout
        // ends after about 30 polls.
        finderServiceTimer!!.schedule(timerTask, 100, 1000)
    }

    //Stop and destroy service timer
    private fun stopFinderServiceTimer() {
        // Safe to call repeatedly, including from inside the timer task itself. Cancelling from
        // within run() lets the current run finish but prevents later ones.
        finderServiceTimer?.cancel()
        finderServiceTimer = null
    }
}
