/*
 * Runs a bound service that holds one audio-device session: an SPP link through the Lorvevel SDK,
 * then either RACE custom commands or a GATT link, plus firmware transfer and reconnection.
 * Requests from addRequest wait on a background thread until connecting ends. Then resolveProtocol
 * and dispatch route each one to the SDK, RACE or the GATT client, and sends that report failure
 * are retried. SDK, FOTA and GATT callbacks turn replies into events on eventQueue, which clients
 * read through getEvent. Session progress lives in currentStatus under lock and changes through
 * setStatus, which checks transitions, posts lifecycle events and reads gattConnected and
 * raceEnabled to build the capability bits.
 */
package net.veldemex.nwm.mbh001

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.lorvevel.liblogger.LorvevelLogger
import com.lorvevel.liblogger.printer.CallbackPrinter
import com.lorvevel.liblogger.printer.CallbackPrinter.ILogCallback
import com.lorvevel.sdk.LorvevelConnector
import com.lorvevel.sdk.LorvevelConnector.LorvevelConnectionListener
import com.lorvevel.sdk.LorvevelSDK
import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl.LorvevelFOTAStatusListener
import com.lorvevel.sdk.api.ota.FotaSettings
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import com.lorvevel.sdk.api.utils.ChipType
import com.lorvevel.sdk.api.utils.ConnectionProtocol
import com.lorvevel.sdk.api.utils.DeviceType
import com.lorvevel.sdk.api.utils.FotaStatus
import net.veldemex.nwm.bluetooth.Bluetooth
import net.veldemex.nwm.mbh001.gatt.GattClient
import net.veldemex.nwm.mbh001.gatt.GattClientCallback
import net.veldemex.nwm.util.MacAddress
import net.veldemex.nwm.util.Queue
import net.veldemex.nwm.util.parseVersion
import net.veldemex.nwm.util.versionToString
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Shared log tag for every Log call in this service; the class name is put into each message
 * separately through CTAG.
 */
internal const val TAG = net.veldemex.nwm.util.Defs.NwmTag

/**
 * Bound service that owns one audio-device session over the Lorvevel SDK (SPP and RACE custom
 * commands) and an optional GATT link. Clients post requests with addRequest and poll replies with
 * getEvent. The session state is held in currentStatus, and every change should go through
 * setStatus so that the transition rules and the matching events stay together.
 */
class Mbh001Service: Service(), Runnable, LorvevelConnectionListener
    , ILogCallback, LorvevelDeviceListener, GattClientCallback
    , LorvevelFOTAStatusListener
{
    companion object {
        const val CTAG = "Mbh001Service"
        /**
         * Number of retries after the first failed dispatch. A request whose dispatch keeps
         * returning false is tried at most 11 times (1 + 10) before run drops it with a code 98
         * event.
         */
        const val DISPATCH_RETRY_COUNT = 10
        /**
         * Passed both to FotaSettings.setBatteryLevelThrd when the transfer starts and to
         * applyNewFirmware afterwards, so the transfer and the apply step use the same battery
         * threshold.
         */
        const val BATTERY_LEVEL_THRESHOLD = 20
        /**
         * Milliseconds onDestroy waits in join for the dispatch thread; after that teardown goes
         * on even if the thread has not finished its current pass.
         */
        const val DISPATCH_THREAD_JOIN_TIMEOUT = 5000L
    }
    // Session states. The allowed moves between them are listed only in setStatus, so a new state
    // needs a row there, and each callback's when block decides which states accept its event.
    // DISCONNECTED and ERROR allow no further move.
    enum class State {
        INIT,
        CREATED,
        CONNECTING_LORVEVEL,
        COLLECTING_DEVICE_INFO,
        CONNECTING_GATT,
        CONNECTED,
        DISCONNECTING_GATT,
        DISCONNECTING_LORVEVEL,
        DISCONNECTED,
        FIRMWARE_TRANSFERRING,
        FIRMWARE_DISCONNECTING_GATT,
        FIRMWARE_APPLYING,
        FIRMWARE_COLLECTING_DEVICE_INFO,
        FIRMWARE_CONNECTING_GATT,
        FIRMWARE_ABORTING,
        ERROR,
    }

    // The four lateinit fields are assigned in onCreate before the dispatch thread is started, so
    // run and dispatch see them set.
    private lateinit var lorvevelLogger: LorvevelLogger
    private lateinit var connector: LorvevelConnector
    private lateinit var gattClient: GattClient
    private lateinit var bluetooth: Bluetooth
    // Written only by setStatus and by the forced branch of disconnect, both under lock; other
    // code reads it through getStatus.
    private var currentStatus = State.INIT
    // Guards currentStatus and eqParamArray, which are reached both from the dispatch thread and
    // from the listener callbacks.
    private val lock = ReentrantLock()
    // True only while a GATT link is up. onGattConnected sets it, and every GATT teardown path
    // clears it. dispatch checks it before each GATT call, and setStatus turns it into capability
    // bit 0x01.
    private var gattConnected = false
    // Decided in onDeviceInfoRead from the firmware version after each SPP connect. It makes AUTO
    // requests pick RACE over GATT, and setStatus turns it into capability bit 0x02.
    private var raceEnabled = false
    // Created with the service and returned unchanged by every onBind call.
    private val binder: Mbh001Binder = Mbh001Binder(this)
    // Filled by addRequest from any caller and drained only by the dispatch thread in run.
    private val requestQueue = Queue<Mbh001Request>()
    // Every reply, error code and lifecycle event ends up here. getEvent reads it, and internal
    // visibility leaves it reachable from the rest of the module.
    internal val eventQueue = Queue<Mbh001Event>()
    // Set by onDestroy; run tests it at the top of each loop pass, so the thread ends after its
    // current wait or dispatch.
    private var quitDispatchThread = false
    // Runs this service's run method; started once in onCreate and joined in onDestroy.
    private val dispatchThread = Thread(this)
    // Parsed from the start intent in onStartCommand and needed again in onDeviceInfoRead to look
    // up the Bluetooth device for the GATT connect.
    private var macAddress: MacAddress? = null
    // Snapshot stored while collecting device information after an SPP connect. Later
    // GetDeviceInfo requests build and send a fresh copy and leave this field as it is.
    private var deviceInfo: Mbh001DeviceInfo? = null
    // Last progress value sent as an event. null means none has been sent yet, so the first value
    // of a transfer always goes out.
    private var lastFirmwareTransferProgress: Int? = null
    // Staged EQ writes: slot i-1 holds band index i (1..5). A non-null slot is still waiting to be
    // sent, and getEqParam empties the slots in index order.
    private val eqParamArray = arrayOfNulls<EqParam?>(5)

    // Reads under lock so the read pairs with the locked writes in setStatus and disconnect.
    private fun getStatus(): State {
        lock.withLock {
            return currentStatus
        }
    }

    // Moves to newStatus if the table allows it and returns true; otherwise it forces ERROR and
    // returns false. Asking for the current state is valid and changes nothing, so a repeated
    // ERROR posts no second Error event. An invalid move reaches ERROR with no event at all,
    // because the event block below runs only for valid changes.
    private fun setStatus(newStatus: State): Boolean {
        var validRequest = true
        // Local copy of the previous state. It shadows the field so that the event choice, made
        // after the lock is released, still knows where the move came from.
        val currentStatus: State

        lock.withLock {
            currentStatus = this.currentStatus
            if (currentStatus != newStatus) {
                val allowedStatusArray: Array<State>
                when (currentStatus) {
                    State.INIT -> allowedStatusArray = arrayOf(State.CREATED)
                    State.CREATED -> allowedStatusArray = arrayOf(State.CONNECTING_LORVEVEL, State.ERROR)
                    State.CONNECTING_LORVEVEL -> allowedStatusArray = arrayOf(State.COLLECTING_DEVICE_INFO, State.ERROR)
                    State.COLLECTING_DEVICE_INFO -> allowedStatusArray = arrayOf(State.CONNECTING_GATT, State.CONNECTED, State.ERROR)
                    State.CONNECTING_GATT -> allowedStatusArray = arrayOf(State.CONNECTED, State.ERROR)
                    State.CONNECTED -> allowedStatusArray = arrayOf(State.FIRMWARE_TRANSFERRING, State.DISCONNECTING_GATT, State.ERROR)
                    State.FIRMWARE_TRANSFERRING -> allowedStatusArray = arrayOf(State.FIRMWARE_DISCONNECTING_GATT, State.FIRMWARE_ABORTING, State.FIRMWARE_APPLYING, State.ERROR)
                    State.FIRMWARE_DISCONNECTING_GATT -> allowedStatusArray = arrayOf(State.FIRMWARE_APPLYING, State.ERROR)
                    State.FIRMWARE_APPLYING -> allowedStatusArray = arrayOf(State.FIRMWARE_COLLECTING_DEVICE_INFO, State.ERROR)
                    State.FIRMWARE_COLLECTING_DEVICE_INFO -> allowedStatusArray = arrayOf(State.CONNECTED, State.FIRMWARE_CONNECTING_GATT, State.ERROR)
                    State.FIRMWARE_CONNECTING_GATT -> allowedStatusArray = arrayOf(State.CONNECTED, State.ERROR)
                    State.FIRMWARE_ABORTING -> allowedStatusArray = arrayOf(State.CONNECTED, State.ERROR)
                    State.DISCONNECTING_GATT -> allowedStatusArray = arrayOf(State.DISCONNECTING_LORVEVEL, State.ERROR)
                    State.DISCONNECTING_LORVEVEL -> allowedStatusArray = arrayOf(State.DISCONNECTED, State.ERROR)
                    // DISCONNECTED and ERROR are final: any later request for another state is
                    // invalid and lands in ERROR. For example, DISCONNECTED -> CONNECTING_LORVEVEL
                    // ends in ERROR.
                    State.DISCONNECTED -> allowedStatusArray = arrayOf()
                    State.ERROR -> allowedStatusArray = arrayOf()
                }
                if (newStatus !in allowedStatusArray) {
                    validRequest = false
                }
            }

            // An invalid move still writes a state (ERROR), so callers never stay in a state the
            // table did not reach.
            if (validRequest) {
                Log.i(TAG, "$CTAG.setStatus: Status change: $currentStatus -> $newStatus")
                this.currentStatus = newStatus
            } else {
                Log.w(TAG, "$CTAG.setStatus: Invalid status change: $currentStatus -> $newStatus (change to ERROR)")
                this.currentStatus = State.ERROR
            }
        }

        // Events are built and queued after the lock is released. The second test skips same-state
        // calls, which therefore post nothing.
        if (validRequest && currentStatus != newStatus) {
            val event: Mbh001Event? = when (newStatus) {
                State.CONNECTED -> {
                    // Bit 0x01 means a live GATT link and bit 0x02 means RACE mode. RACE mode
                    // gives 0 + 2 = 2, a GATT link gives 1 + 0 = 1, and SPP-only after a failed
                    // GATT connect gives 0.
                    val capability = (if (gattConnected) { 0x01 } else { 0 }) + (if (raceEnabled) { 0x02 } else { 0 })
                    // The same CONNECTED state is reported by where it came from: a first
                    // connection, a finished firmware update or an aborted transfer. Any other
                    // origin posts nothing.
                    when (currentStatus) {
                        State.COLLECTING_DEVICE_INFO, State.CONNECTING_GATT -> Mbh001Event(Mbh001EventType.Connected, code = 0, arg = capability)
                        State.FIRMWARE_COLLECTING_DEVICE_INFO, State.FIRMWARE_CONNECTING_GATT -> Mbh001Event(Mbh001EventType.FirmwareUpdateSucceeded, code = 0, arg = capability)
                        State.FIRMWARE_ABORTING -> Mbh001Event(Mbh001EventType.FirmwareTransferAborted)
                        else -> null
                    }
                }
                State.FIRMWARE_TRANSFERRING -> Mbh001Event(Mbh001EventType.FirmwareTransferStarted)
                State.FIRMWARE_APPLYING -> Mbh001Event(Mbh001EventType.FirmwareApplying)
                State.FIRMWARE_ABORTING -> Mbh001Event(Mbh001EventType.FirmwareTransferAborting)
                State.DISCONNECTED -> Mbh001Event(Mbh001EventType.Disconnected)
                State.ERROR -> Mbh001Event(Mbh001EventType.Error)
                else -> null
            }
            if (event != null) {
                eventQueue.put(event)
                // Reaching DISCONNECTED through setStatus ends the service; the Disconnected event
                // is queued before stopSelf is called.
                if (event.type == Mbh001EventType.Disconnected) {
                    Log.i(TAG, "$CTAG.setStatus: Stopping service.")
                    stopSelf()
                }
            }
        }

        return validRequest
    }

    // Only queues the request. Nothing is sent until the dispatch thread has seen the session
    // leave the connecting states, and replies come back as events, not as a return value.
    fun addRequest(request: Mbh001Request) {
        Log.d(TAG, "$CTAG.addRequest: $request")
        requestQueue.put(request)
    }

    // Passes the timeout straight to the event queue's timed get and returns its result, which is
    // nullable.
    fun getEvent(timeoutInMilliSeconds: Long): Mbh001Event? {
        return eventQueue.get(timeoutInMilliSeconds)
    }

    // Loop of the dispatch thread. It sleeps in 100 ms steps while the session is being set up.
    // Once it has seen any other state, it never checks the state again. New requests come first:
    // a failed one is retried only after a 100 ms wait brings no new request.
    override fun run() {
        // States in which requests are held back. Any other state, ERROR and DISCONNECTED
        // included, starts dispatching.
        val preDispatchStatusArray = arrayOf(State.INIT, State.CREATED, State.CONNECTING_LORVEVEL, State.COLLECTING_DEVICE_INFO, State.CONNECTING_GATT)
        // null means the wait has not been logged, false means waiting was logged, and true means
        // dispatching has begun. The three values keep the wait message to a single log line.
        var requestDispatchStarted: Boolean? = null
        // Requests whose dispatch returned false, each paired with the number of attempts that
        // have failed so far.
        val dispatchFailedRequestQueue = Queue<Pair<Mbh001Request, Int>>()

        Log.i(TAG, "$CTAG.run: Dispatch thread started.")

        while (!quitDispatchThread) {
            if (requestDispatchStarted != true) {
                if (getStatus() in preDispatchStatusArray) {
                    if (requestDispatchStarted == null) {
                        Log.i(TAG, "$CTAG.run: Waiting for the connection completion.")
                        requestDispatchStarted = false
                    }

                    try {
                        Thread.sleep(100)
                    } catch (_: Exception) {
                    }
                    continue
                }

                Log.i(TAG, "$CTAG.run: Starting dispatching requests.")
                requestDispatchStarted = true
            }

            val request = requestQueue.get(100)
            if (request != null) {
                Log.i(TAG, "$CTAG.run: Dispatching $request.")
                if (!dispatch(request)) {
                    // The first failure counts as 1.
                    dispatchFailedRequestQueue.put(Pair(request, 1))
                }
            } else {
                // The retry queue is asked with a timeout of 0. If it yields nothing either, the
                // loop starts its next pass at once.
                val (failedRequest, retryCount) = dispatchFailedRequestQueue.get(0) ?: continue
                Log.i(TAG, "$CTAG.run: Dispatching $failedRequest. (retry $retryCount)")
                if (!dispatch(failedRequest)) {
                    // Trace: a failure at counts 1 to 9 is requeued one higher, and a failure at
                    // count 10 drops the request, so it is tried 11 times in all.
                    if (retryCount < DISPATCH_RETRY_COUNT) {
                        dispatchFailedRequestQueue.put(Pair(failedRequest, retryCount + 1))
                    } else {
                        Log.w(TAG, "$CTAG.run: Dispose request: $failedRequest")
                        // Each request type maps to the event a client waits for, so a dropped
                        // request still gets an answer, with code 98.
                        val eventType = when (failedRequest.type) {
                            Mbh001RequestType.GetBatteryLevel -> Mbh001EventType.BatteryLevelObtained
                            Mbh001RequestType.GetModelNumber -> Mbh001EventType.ModelNumberObtained
                            Mbh001RequestType.GetManufacturerName -> Mbh001EventType.ManufacturerNameObtained
                            Mbh001RequestType.GetHardwareRevision -> Mbh001EventType.HardwareRevisionObtained
                            Mbh001RequestType.GetSerialNumber -> Mbh001EventType.SerialNumberObtained
                            Mbh001RequestType.GetFirmwareRevision -> Mbh001EventType.FirmwareRevisionObtained
                            Mbh001RequestType.GetChargingColor -> Mbh001EventType.ChargingColorObtained
                            Mbh001RequestType.SetChargingColor -> Mbh001EventType.ChargingColorUpdated
                            Mbh001RequestType.GetMuteReminderPrompt -> Mbh001EventType.MuteReminderPromptObtained
                            Mbh001RequestType.SetMuteReminderPrompt -> Mbh001EventType.MuteReminderPromptUpdated
                            Mbh001RequestType.GetMultipoint -> Mbh001EventType.MultipointObtained
                            Mbh001RequestType.SetMultipoint -> Mbh001EventType.MultipointUpdated
                            Mbh001RequestType.GetIntelligentMic -> Mbh001EventType.IntelligentMicObtained
                            Mbh001RequestType.SetIntelligentMic -> Mbh001EventType.IntelligentMicUpdated
                            Mbh001RequestType.GetAutoPowerOffTime -> Mbh001EventType.AutoPowerOffTimeObtained
                            Mbh001RequestType.SetAutoPowerOffTime -> Mbh001EventType.AutoPowerOffTimeUpdated
                            Mbh001RequestType.GetDeviceInfo -> Mbh001EventType.DeviceInfoObtained
                            Mbh001RequestType.SetDeviceName -> Mbh001EventType.DeviceNameUpdated
                            Mbh001RequestType.GetEqInfo -> Mbh001EventType.EqInfoObtained
                            Mbh001RequestType.SetEqParam -> Mbh001EventType.EqParamUpdated
                            Mbh001RequestType.SetSerialNumber -> Mbh001EventType.SerialNumberUpdated
                            Mbh001RequestType.GetDeviceColor -> Mbh001EventType.DeviceColorObtained
                            Mbh001RequestType.SetDeviceColor -> Mbh001EventType.DeviceColorUpdated
                        }
                        eventQueue.put(Mbh001Event(eventType, 98))
                    }
                }
            }
        }

        Log.i(TAG, "$CTAG.run: Dispatch thread ended.")
    }

    /**
     * Dispatch a request to RACE/GATT/SPP.
     * @Return true for sent/posted. false for not sent.
     */
    private fun dispatch(request: Mbh001Request): Boolean {
        Log.i(TAG, "$CTAG.dispatch: $request")

        // resolveProtocol replaces AUTO with SPP, GATT or RACE; an explicit protocol passes
        // through unchanged even when the type cannot use it.
        val protocol = resolveProtocol(request)

        // Fetched once per dispatch. When it is null, the SPP and RACE branches return false, so
        // the request goes to the retry queue instead of failing at once.
        val lorvevelDeviceControl = LorvevelSDK.getInst().getLorvevelDeviceControl()
        when (request.type) {
            // The pattern for every type below works like this. A send returns its own success
            // flag. A link that is not up posts code 96. A protocol the type does not support
            // posts code 97. Both error posts return true, so they are not retried.
            Mbh001RequestType.GetBatteryLevel -> {
                when (protocol) {
                    Mbh001Protocol.SPP ->
                        if (lorvevelDeviceControl != null) {
                            // The reply arrives in onRead as BATTERY_STATUS, and
                            // onBatteryStatusRead turns it into a BatteryLevelObtained event.
                            lorvevelDeviceControl.getBatteryInfo(this)
                            return true
                        } else { return false }
                    Mbh001Protocol.GATT ->
                        return if (gattConnected) {
                            // Returns the GATT client's own result, so false here sends the
                            // request to the retry queue.
                            gattClient.getBatteryLevel()
                        } else {
                            notifyErrorEvent(Mbh001EventType.BatteryLevelObtained, 96)
                        }
                    Mbh001Protocol.RACE ->
                        return if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                // The reply arrives in onRead as a SEND_CUSTOM_CMD message and is
                                // matched by RaceResponse type.
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetBatteryLevel))
                            } else {
                                notifyErrorEvent(Mbh001EventType.BatteryLevelObtained, 96)
                            }
                        } else { return false }
                    Mbh001Protocol.AUTO ->
                        return notifyErrorEvent(Mbh001EventType.BatteryLevelObtained, 97)
                }
            }
            // The model number, manufacturer name and hardware revision can only be read over
            // GATT. Any other protocol, even one named explicitly, is answered with code 97.
            Mbh001RequestType.GetModelNumber ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getModelNumber()
                        } else {
                            notifyErrorEvent(Mbh001EventType.ModelNumberObtained, 96)
                        }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.ModelNumberObtained, 97) }
                }
            Mbh001RequestType.GetManufacturerName ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getManufacturerName()
                        } else {
                            notifyErrorEvent(Mbh001EventType.ManufacturerNameObtained, 96)
                        }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.ManufacturerNameObtained, 97) }
                }
            Mbh001RequestType.GetHardwareRevision ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getHardwareRevision()
                        } else {
                            notifyErrorEvent(Mbh001EventType.HardwareRevisionObtained, 96)
                        }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.HardwareRevisionObtained, 97) }
                }
            // The serial number can be read over GATT or RACE; SPP gets code 97.
            Mbh001RequestType.GetSerialNumber ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getSerialNumber()
                        } else {
                            notifyErrorEvent(Mbh001EventType.SerialNumberObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetSerialNumber))
                            } else {
                                notifyErrorEvent(Mbh001EventType.SerialNumberObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { return notifyErrorEvent(Mbh001EventType.SerialNumberObtained, 97) }
                }
            // The firmware revision is the one read with three transports: an SPP device-info
            // read, the GATT characteristic or a RACE command.
            Mbh001RequestType.GetFirmwareRevision ->
                return when (protocol) {
                    Mbh001Protocol.SPP -> {
                        if (lorvevelDeviceControl != null) {
                            // This request uses a Mbh001FirmwareRevisionListener rather than this
                            // service as listener. Its reply therefore does not pass through
                            // onDeviceInfoRead.
                            lorvevelDeviceControl.getDeviceInfo(Mbh001FirmwareRevisionListener("$CTAG.dispatch", this))
                            true
                        } else { return false }
                    }
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getFirmwareRevision()
                        } else {
                            notifyErrorEvent(Mbh001EventType.FirmwareRevisionObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetFirmwareRevision))
                            } else {
                                notifyErrorEvent(Mbh001EventType.FirmwareRevisionObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.FirmwareRevisionObtained, 97) }
                }
            Mbh001RequestType.GetChargingColor ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getChargingColor()
                        } else {
                            notifyErrorEvent(Mbh001EventType.ChargingColorObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetChargingColor))
                            } else {
                                notifyErrorEvent(Mbh001EventType.ChargingColorObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.ChargingColorObtained, 97) }
                }
            Mbh001RequestType.SetChargingColor ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            // A set request must carry its value. A request without chargingColor
                            // throws a NullPointerException at the !! here, and the same holds for
                            // the other set requests below.
                            gattClient.setChargingColor(request.chargingColor!!)
                        } else {
                            notifyErrorEvent(Mbh001EventType.ChargingColorUpdated, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.SetChargingColor, request.chargingColor!!))
                            } else {
                                notifyErrorEvent(Mbh001EventType.ChargingColorUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.ChargingColorUpdated, 97) }
                }
            Mbh001RequestType.GetMuteReminderPrompt ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getMuteReminderPrompt()
                        } else {
                            notifyErrorEvent(Mbh001EventType.MuteReminderPromptObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetMuteReminderPrompt))
                            } else {
                                notifyErrorEvent(Mbh001EventType.MuteReminderPromptObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.MuteReminderPromptObtained, 97) }
                }
            Mbh001RequestType.SetMuteReminderPrompt ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.setMuteReminderPrompt(request.muteReminderPrompt!!)
                        } else {
                            notifyErrorEvent(Mbh001EventType.MuteReminderPromptUpdated, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.SetMuteReminderPrompt, request.muteReminderPrompt!!))
                            } else {
                                notifyErrorEvent(Mbh001EventType.MuteReminderPromptUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.MuteReminderPromptUpdated, 97) }
                }
            Mbh001RequestType.GetMultipoint ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getMultipoint()
                        } else {
                            notifyErrorEvent(Mbh001EventType.MultipointObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetMultipoint))
                            } else {
                                notifyErrorEvent(Mbh001EventType.MultipointObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.MultipointObtained, 97) }
                }
            Mbh001RequestType.SetMultipoint ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.setMultipoint(request.multipoint!!)
                        } else {
                            notifyErrorEvent(Mbh001EventType.MultipointUpdated, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.SetMultipoint, request.multipoint!!))
                            } else {
                                notifyErrorEvent(Mbh001EventType.MultipointUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.MultipointUpdated, 97) }
                }
            Mbh001RequestType.GetIntelligentMic ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getIntelligentMic()
                        } else {
                            notifyErrorEvent(Mbh001EventType.IntelligentMicObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetIntelligentMic))
                            } else {
                                notifyErrorEvent(Mbh001EventType.IntelligentMicObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.IntelligentMicObtained, 97) }
                }
            Mbh001RequestType.SetIntelligentMic ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.setIntelligentMic(request.intelligentMic!!)
                        } else {
                            notifyErrorEvent(Mbh001EventType.IntelligentMicUpdated, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.SetIntelligentMic, request.intelligentMic!!))
                            } else {
                                notifyErrorEvent(Mbh001EventType.IntelligentMicUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.IntelligentMicUpdated, 97) }
                }
            Mbh001RequestType.GetAutoPowerOffTime ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getAutoPowerOffTime()
                        } else {
                            notifyErrorEvent(Mbh001EventType.AutoPowerOffTimeObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetAutoPowerOffTime))
                            } else {
                                notifyErrorEvent(Mbh001EventType.AutoPowerOffTimeObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.AutoPowerOffTimeObtained, 97) }
                }
            Mbh001RequestType.SetAutoPowerOffTime ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.setAutoPowerOffTime(request.autoPowerOffTime!!)
                        } else {
                            notifyErrorEvent(Mbh001EventType.AutoPowerOffTimeUpdated, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.SetAutoPowerOffTime, request.autoPowerOffTime!!))
                            } else {
                                notifyErrorEvent(Mbh001EventType.AutoPowerOffTimeUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.AutoPowerOffTimeUpdated, 97) }
                }
            // Device info and the device name use SPP only. Every other protocol is answered with
            // code 97.
            Mbh001RequestType.GetDeviceInfo ->
                return when (protocol) {
                    Mbh001Protocol.SPP -> {
                        if (lorvevelDeviceControl != null) {
                            // The reply goes to onDeviceInfoRead. Outside the collecting states it
                            // becomes a DeviceInfoObtained event rather than a state change.
                            lorvevelDeviceControl.getDeviceInfo(this)
                            true
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.DeviceInfoObtained, 97) }
                }
            Mbh001RequestType.SetDeviceName ->
                return when (protocol) {
                    Mbh001Protocol.SPP -> {
                        if (lorvevelDeviceControl != null) {
                            // Completion arrives in onChanged with DEVICE_NAME, and
                            // onDeviceNameChanged reports it.
                            lorvevelDeviceControl.setDeviceName(request.deviceName, this)
                            true
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.DeviceNameUpdated, 97) }
                }
            Mbh001RequestType.GetEqInfo ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            gattClient.getEqInfo()
                        } else {
                            notifyErrorEvent(Mbh001EventType.EqInfoObtained, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetEqInfo))
                            } else {
                                notifyErrorEvent(Mbh001EventType.EqInfoObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.EqInfoObtained, 97) }
                }
            // Either one band (eqIndex plus eqParam) or a whole EqInfo is staged in eqParamArray.
            // Only the first pending band is sent now, and each acknowledgement sends the next one
            // until none is left.
            Mbh001RequestType.SetEqParam ->
                return when (protocol) {
                    Mbh001Protocol.GATT -> {
                        if (gattConnected) {
                            val eqIndex = request.eqIndex
                            val eqParam = request.eqParam
                            // eqIndex and eqParam win when both are present; eqInfo is looked at
                            // only when either of them is null, and 97 is posted when all are
                            // missing.
                            if (eqIndex != null && eqParam != null) {
                                addEqParam(eqIndex, eqParam)
                                dispatchSetEqParam(protocol)
                                true
                            } else {
                                val eqInfo = request.eqInfo
                                if (eqInfo != null) {
                                    // Bands in eqInfo are numbered from 1 in list order. In a list
                                    // longer than five, addEqParam ignores the entries past index
                                    // 5.
                                    var index = 1
                                    for (eqParam in eqInfo.eqParams) {
                                        addEqParam(index, eqParam)
                                        ++index
                                    }
                                    dispatchSetEqParam(protocol)
                                    true
                                } else {
                                    notifyErrorEvent(Mbh001EventType.EqParamUpdated, 97)
                                }
                            }
                        } else {
                            notifyErrorEvent(Mbh001EventType.EqParamUpdated, 96)
                        }
                    }
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                val eqIndex = request.eqIndex
                                val eqParam = request.eqParam
                                if (eqIndex != null && eqParam != null) {
                                    addEqParam(eqIndex, eqParam)
                                    dispatchSetEqParam(protocol)
                                    true
                                } else {
                                    val eqInfo = request.eqInfo
                                    if (eqInfo != null) {
                                        var index = 1
                                        for (eqParam in eqInfo.eqParams) {
                                            addEqParam(index, eqParam)
                                            ++index
                                        }
                                        dispatchSetEqParam(protocol)
                                        true
                                    } else {
                                        notifyErrorEvent(Mbh001EventType.EqParamUpdated, 97)
                                    }
                                }
                            } else {
                                notifyErrorEvent(Mbh001EventType.EqParamUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.EqParamUpdated, 97) }
                }
            // Writing the serial number and reading or writing the device color use RACE only; the
            // value is passed on as given, without a null check.
            Mbh001RequestType.SetSerialNumber ->
                return when (protocol) {
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.SetSerialNumber, request.serialNumber))
                            } else {
                                notifyErrorEvent(Mbh001EventType.SerialNumberUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.SerialNumberUpdated, 97) }
                }
            Mbh001RequestType.GetDeviceColor ->
                return when (protocol) {
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.GetDeviceColor))
                            } else {
                                notifyErrorEvent(Mbh001EventType.DeviceColorObtained, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.DeviceColorObtained, 97) }
                }
            Mbh001RequestType.SetDeviceColor ->
                return when (protocol) {
                    Mbh001Protocol.RACE -> {
                        if (lorvevelDeviceControl != null) {
                            if (raceEnabled) {
                                sendRaceRequest(RaceRequest(RaceRequest.Type.SetDeviceColor, request.deviceColor))
                            } else {
                                notifyErrorEvent(Mbh001EventType.DeviceColorUpdated, 96)
                            }
                        } else { return false }
                    }
                    else -> { notifyErrorEvent(Mbh001EventType.DeviceColorUpdated, 97) }
                }
        }
    }

    // Explicit protocols pass through even when the type does not support them, and dispatch then
    // answers with 97. AUTO picks a fixed transport per type, except for one group whose choice
    // follows raceEnabled. For example, SetMultipoint with AUTO goes to RACE when raceEnabled is
    // true and to GATT otherwise.
    private fun resolveProtocol(request: Mbh001Request): Mbh001Protocol {
        return when(request.protocol) {
            Mbh001Protocol.SPP -> Mbh001Protocol.SPP
            Mbh001Protocol.GATT -> Mbh001Protocol.GATT
            Mbh001Protocol.RACE -> Mbh001Protocol.RACE
            Mbh001Protocol.AUTO ->
                when (request.type) {
                    Mbh001RequestType.GetBatteryLevel,
                    Mbh001RequestType.GetFirmwareRevision,
                    Mbh001RequestType.GetDeviceInfo,
                    Mbh001RequestType.SetDeviceName
                    ->
                        Mbh001Protocol.SPP
                    Mbh001RequestType.GetModelNumber,
                    Mbh001RequestType.GetManufacturerName,
                    Mbh001RequestType.GetHardwareRevision
                    ->
                        Mbh001Protocol.GATT
                    Mbh001RequestType.GetSerialNumber,
                    Mbh001RequestType.GetChargingColor,
                    Mbh001RequestType.SetChargingColor,
                    Mbh001RequestType.GetMuteReminderPrompt,
                    Mbh001RequestType.SetMuteReminderPrompt,
                    Mbh001RequestType.GetMultipoint,
                    Mbh001RequestType.SetMultipoint,
                    Mbh001RequestType.GetIntelligentMic,
                    Mbh001RequestType.SetIntelligentMic,
                    Mbh001RequestType.GetAutoPowerOffTime,
                    Mbh001RequestType.SetAutoPowerOffTime,
                    Mbh001RequestType.GetEqInfo,
                    Mbh001RequestType.SetEqParam
                    ->
                        if (raceEnabled) {
                            Mbh001Protocol.RACE
                        } else {
                            Mbh001Protocol.GATT
                        }
                    // These types have no GATT path, so AUTO sends them to RACE even when
                    // raceEnabled is false; dispatch then answers with 96.
                    Mbh001RequestType.SetSerialNumber,
                    Mbh001RequestType.GetDeviceColor,
                    Mbh001RequestType.SetDeviceColor
                    ->
                        Mbh001Protocol.RACE
                }
        }
    }

    // Queues an error event and returns true, so dispatch treats the request as handled and does
    // not retry it.
    private fun notifyErrorEvent(eventType: Mbh001EventType, code: Int): Boolean {
        eventQueue.put(Mbh001Event(eventType, code))
        return true
    }

    // Any exception thrown while building or sending the command is logged and turned into false.
    // dispatch and dispatchSetEqParam treat that as a send that did not happen.
    private fun sendRaceRequest(request: RaceRequest): Boolean {
        Log.i(TAG, "$CTAG.sendRaceRequest: $request")
        return try {
            LorvevelSDK.getInst().getLorvevelDeviceControl().sendCustomCommand(request.toCommand(), this)
            true
        } catch (ex: Exception) {
            Log.w(TAG, "$CTAG.sendRaceRequest: $ex")
            false
        }
    }

    // Stores a copy, so later changes to the caller's object do not alter what is sent. Indexes
    // outside 1..5 are ignored and return false, and a second value for the same index replaces
    // one still waiting.
    private fun addEqParam(index: Int, eqParam: EqParam): Boolean {
        return if (index in 1 .. 5) {

            lock.withLock {
                eqParamArray[index - 1] = eqParam.copy()
            }
            true
        } else {
            false
        }
    }

    // Takes and clears the lowest-numbered pending band and returns its 1-based index. For
    // example, with slots 2 and 4 pending it returns (2, param) now and (4, param) on the next
    // call, then null once all five slots are empty.
    private fun getEqParam(): Pair<Int, EqParam>? {
        var index = 0
        lock.withLock {
            while (index < 5) {
                if (eqParamArray[index] != null) {
                    val pair = Pair(index + 1, eqParamArray[index]!!)
                    eqParamArray[index] = null
                    return pair
                } else {
                    ++index
                }
            }
            return null
        }
    }

    // Sends one pending band and returns false while that write is in flight; otherwise it queues
    // an EqParamUpdated event and returns true. It is called first from dispatch, then again from
    // onGattSetEqSettings or from a RACE SetEqParam reply with code 0, so it walks the bands one
    // at a time.
    private fun dispatchSetEqParam(protocol: Mbh001Protocol): Boolean {
        val indexedEqParam = getEqParam()
        // null means a write was started. 0 means nothing was left, which is the success event
        // that ends the chain. 96, 97 or 98 end the chain with an error.
        val eqDispatchFailureCode = if (indexedEqParam != null) {
            val (index, eqParam) = indexedEqParam
            when (protocol) {
                Mbh001Protocol.GATT ->
                    if (gattConnected) {
                        if (!gattClient.setEqParam(index, eqParam)) {
                            98
                        } else {
                            null
                        }
                    } else {
                        96
                    }
                Mbh001Protocol.RACE ->
                    if (raceEnabled) {
                        // The RACE request carries the (index, param) pair taken from the array.
                        if (!sendRaceRequest(RaceRequest(RaceRequest.Type.SetEqParam, indexedEqParam))) {
                            98
                        } else {
                            null
                        }
                    } else {
                        96
                    }
                else ->
                    97
            }
        } else {
            // Example: an EqInfo with three bands sends band 1, then band 2 on its
            // acknowledgement, then band 3. The fourth call finds nothing and posts code 0.
            0
        }

        // After an error event, any bands still staged stay in the array and go out first with the
        // next SetEqParam request.
        return if (eqDispatchFailureCode != null) {
            eventQueue.put(Mbh001Event(Mbh001EventType.EqParamUpdated, eqDispatchFailureCode))
            true
        } else {
            false
        }
    }

    // The order matters here. The SDK is initialised before its connector is fetched. The
    // connection listener is registered before onStartCommand can connect. The state is CREATED
    // before the dispatch thread runs.
    override fun onCreate() {
        Log.i(TAG, "$CTAG.onCreate")
        super.onCreate()

        // Lorvevel SDK
        lorvevelLogger = LorvevelLogger.getInstance()
        // SDK log lines are routed back into outputLog, which forwards them to logcat at debug
        // level.
        val printer = CallbackPrinter(this)
        lorvevelLogger.addPrinter(printer)
        lorvevelLogger.setLogLevel(LorvevelLogger.LOG_LEVEL_D)
        LorvevelSDK.getInst().init(this)
        connector = LorvevelSDK.getInst().getLorvevelDeviceConnector()

        // Bluetooth
        bluetooth = Bluetooth(this)

        // LorvevelConnectionListener
        connector.registerConnectionListener(this)

        // GATT
        gattClient = GattClient(this, this)
        gattConnected = false

        // Status
        setStatus(State.CREATED)

        // Start a dispatch thread.
        dispatchThread.start()
    }

    // disconnect() here is the non-forced kind. From CONNECTED it starts a teardown that finishes
    // in callbacks, from DISCONNECTED it does nothing, and from any other state it sets ERROR.
    override fun onDestroy() {
        Log.i(TAG, "$CTAG.onDestroy")
        disconnect()

        // Stop and join the dispatch thread.
        quitDispatchThread = true
        dispatchThread.join(DISPATCH_THREAD_JOIN_TIMEOUT)

        connector.unregisterConnectionListener(this)
        LorvevelSDK.getInst().destroy()
        super.onDestroy()
    }

    // Only the first start while CREATED begins a connection; a start in any other state just
    // returns. A missing address, or one that MacAddress.parse gives as null, or an exception
    // during SDK setup, ends in ERROR.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "$CTAG.onStartCommand: status=${getStatus()}")

        // Connect to the audio device.
        super.onStartCommand(intent, flags, startId)
        val currentStatus = getStatus()
        if (currentStatus == State.CREATED) {
            macAddress = intent?.getStringExtra("MBH001.MacAddress")?.let {
                MacAddress.parse(it)
            }
            val macAddress = macAddress
            if (macAddress != null) {
                Log.i(TAG, "$CTAG.onStartCommand: Connecting to $macAddress.")
                // CONNECTING_LORVEVEL is set before connect, so the SDK's CONNECTED report in
                // onStatusChanged finds the state it expects.
                setStatus(State.CONNECTING_LORVEVEL)
                try {
                    val lorvevelDevice = LorvevelDevice()
                    // The device is connected over SPP. Its reply arrives in onStatusChanged,
                    // which moves CONNECTING_LORVEVEL to COLLECTING_DEVICE_INFO.
                    lorvevelDevice.setApiStrategy(Mbh001Strategy())
                    lorvevelDevice.setTargetAddr(this.macAddress.toString())
                    lorvevelDevice.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP)
                    connector.connect(lorvevelDevice)
                } catch (ex: Exception) {
                    Log.w(TAG, "$CTAG.onStartCommand: SPP connection failed: $ex")
                    setStatus(State.ERROR)
                }
            } else {
                Log.w(TAG, "$CTAG.onStartCommand: Invalid MAC address: ${intent?.getStringExtra("MBH001.MacAddress")}")
                setStatus(State.ERROR)
            }
        }
        // The system does not recreate the service with this intent after killing it; a new
        // connection needs a new start command.
        return START_NOT_STICKY
    }

    // Every bind gets the same binder instance.
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Disconnect from the audio device.
     * @param forced true for forcible disconnection.
     */
    fun disconnect(forced: Boolean = false): Boolean {
        val currentState = getStatus()
        // The forced branch skips setStatus. It writes DISCONNECTED directly, so no transition
        // check runs, even from ERROR. It posts DisconnectedForcibly instead of Disconnected and
        // stops the service itself.
        if (forced) {
            // SPP/GATT
            if (gattConnected) {
                Log.w(TAG, "$CTAG.disconnect: Disconnecting GATT forcibly.")
                gattClient.disconnect(forced = true)
                gattConnected = false
            }
            Log.w(TAG, "$CTAG.disconnect: Disconnecting SPP forcibly.")
            connector.disconnect()

            // Change the status to DISCONNECTED.
            Log.w(TAG, "$CTAG.disconnect: Changing to DISCONNECTED status forcibly.")
            lock.withLock {
                currentStatus = State.DISCONNECTED
            }
            eventQueue.put(Mbh001Event(Mbh001EventType.DisconnectedForcibly))

            // Stop the service.
            Log.i(TAG, "$CTAG.disconnect: Stopping service due to forced disconnection.")
            stopSelf()
        } else {
            // Non-forced: it returns true from CONNECTED and from DISCONNECTED. From any other
            // state it moves to ERROR and returns false.
            return when (currentState) {
                State.CONNECTED -> {
                    Log.i(TAG, "$CTAG.disconnect: Disconnection started in CONNECTED state.")
                    // On success the rest of the sequence continues in onGattDisconnected, which
                    // moves to DISCONNECTING_LORVEVEL and disconnects SPP.
                    setStatus(State.DISCONNECTING_GATT)
                    if (!gattClient.disconnect()) {
                        // GATT connection has not been established or is already disconnected.
                        Log.w(TAG, "$CTAG.disconnect: Failed to disconnect GATT.")
                        // The fallback goes DISCONNECTING_GATT -> DISCONNECTING_LORVEVEL, the same
                        // path onGattDisconnected takes, and ends when onStatusChanged reports
                        // DISCONNECTED.
                        gattConnected = false
                        setStatus(State.DISCONNECTING_LORVEVEL)
                        connector.disconnect()
                    }
                    true
                }
                State.DISCONNECTED -> {
                    Log.i(TAG, "$CTAG.disconnect: Disconnection is requested in DISCONNECTED state.")
                    true
                }
                else -> {
                    // DISCONNECTING_GATT
                    // DISCONNECTING_LORVEVEL
                    // FIRMWARE_DISCONNECTING_GATT
                    // FIRMWARE_APPLYING
                    // INIT
                    // CREATED
                    // FIRMWARE_COLLECTING_DEVICE_INFO
                    // ERROR
                    Log.w(TAG, "$CTAG.disconnect: Disconnection is requested in invalid state: $currentState")
                    setStatus(State.ERROR)
                    false
                }
            }
        }
        // Reached only by the forced branch, so forced disconnects always return true.
        return true
    }

    // Valid only in CONNECTED. Every rejection, whether by state, device type, chip type or a
    // failed start, returns false and leaves the state unchanged.
    fun startFirmwareUpdate(imageFile: String): Boolean {
        val status = getStatus()
        Log.d(TAG, "$CTAG.startFirmwareUpdate: status=${status}, imageFile=$imageFile")
        return when (status) {
            State.CONNECTED -> {
                // Firmware update is allowed only for a headset with an AB158x chip.
                val deviceType = LorvevelSDK.getInst().getDeviceType()
                if (deviceType != DeviceType.HEADSET) {
                    Log.w(TAG, "$CTAG.startFirmwareUpdate: Unexpected device type: $deviceType")
                    return false
                }
                val chipType = LorvevelSDK.getInst().getChipType()
                if (chipType != ChipType.AB158x) {
                    Log.w(TAG, "$CTAG.startFirmwareUpdate: Unexpected chip type: $chipType")
                    return false
                }

                val fotaType = FotaSettings.FotaTypeEnum.Typical
                val fotaTarget = FotaSettings.FotaTargetEnum.Single
                // The same image path is passed for both file arguments of FotaSettings.
                val fotaSettings = FotaSettings(fotaType, fotaTarget, imageFile, imageFile)
                fotaSettings.setFotaMode(FotaSettings.FotaModeEnum.Adaptive)
                fotaSettings.setBatteryLevelThrd(BATTERY_LEVEL_THRESHOLD)

                val fotaControl = LorvevelSDK.getInst().getLorvevelFotaControl()
                // The firmware info read here is only logged and does not affect the transfer.
                val fwInfo = fotaControl.requestDFUInfo(fotaTarget)
                Log.i(TAG, "$CTAG.startFirmwareUpdate: FW version before update: ${fwInfo.getFwVersion()}")
                Log.i(TAG, "$CTAG.startFirmwareUpdate: Flash size: ${fwInfo.getFlashSize()}")
                Log.i(TAG, "$CTAG.startFirmwareUpdate: Start data transfer")
                // Cleared so that the first progress report of this transfer is queued even if it
                // equals the last value of an earlier transfer.
                lastFirmwareTransferProgress = null
                // Set before the transfer starts. It is cleared again on a failed start, on abort,
                // on the FOTA failure statuses, and once SPP reconnects after the new firmware is
                // applied.
                connector.setReopenFlag(true)
                if (fotaControl.startDataTransfer(fotaSettings, this)) {
                    // setStatus posts FirmwareTransferStarted for this move.
                    setStatus(State.FIRMWARE_TRANSFERRING)
                    true
                } else {
                    Log.w(TAG, "$CTAG.startFirmwareUpdate: Failed to start data transfer.")
                    connector.setReopenFlag(false)
                    false
                }
            }
            else -> {
                Log.w(TAG, "$CTAG.startFirmwareUpdate: Invalid state: status=$status")
                false
            }
        }
    }

    // Only a running transfer can be aborted. If stopDataTransfer succeeds, the state becomes
    // FIRMWARE_ABORTING. The move back to CONNECTED, with FirmwareTransferAborted, then waits for
    // USER_CANCELLED in onFotaStatusChanged.
    fun abortFirmwareUpdate(): Boolean {
        val status = getStatus()
        Log.d(TAG, "$CTAG.abortFirmwareUpdate: status=$status")
        return when (status) {
            State.FIRMWARE_TRANSFERRING -> {
                // The reopen flag is cleared before the stop call, so it stays cleared even when
                // stopDataTransfer fails and the state remains FIRMWARE_TRANSFERRING.
                connector.setReopenFlag(false)
                val stopFlag = LorvevelSDK.getInst().getLorvevelFotaControl().stopDataTransfer()
                if (stopFlag) {
                    setStatus(State.FIRMWARE_ABORTING)
                    true
                } else {
                    Log.w(TAG, "$CTAG.abortFirmwareUpdate: Failed to stop data transfer.")
                    false
                }
            }
            else -> {
                Log.w(TAG, "$CTAG.abortFirmwareUpdate: Invalid status: $status")
                false
            }
        }
    }

    //region LorvevelFOTAStatusListener
    /**
     * LorvevelFOTAStatusListener#onFotaStatusChanged
     */
    override fun onFotaStatusChanged(newStatus: FotaStatus?) {
        when (newStatus) {
            // With GATT up, applying waits for onGattDisconnected in FIRMWARE_DISCONNECTING_GATT;
            // without it, the apply starts here. Either way the state is FIRMWARE_APPLYING before
            // applyNewFirmware is called.
            FotaStatus.STATUS_REBOOT -> {
                // Transferring the firmware image to the device has been completed successfully.
                if (gattConnected) {
                    Log.i(TAG, "$CTAG.onFotaStatusChanged: ($newStatus) Transferring firmware image completed. Disconnecting GATT.")
                    setStatus(State.FIRMWARE_DISCONNECTING_GATT)
                    gattClient.disconnect()
                } else {
                    setStatus(State.FIRMWARE_APPLYING)
                    LorvevelSDK.getInst().getLorvevelFotaControl().applyNewFirmware(BATTERY_LEVEL_THRESHOLD)
                }
            }
            // CONNECTED is allowed only from FIRMWARE_ABORTING among the firmware states. A cancel
            // reported while still FIRMWARE_TRANSFERRING therefore ends in ERROR, and one reported
            // in CONNECTED changes nothing.
            FotaStatus.USER_CANCELLED -> {
                Log.i(TAG, "$CTAG.onFotaStatusChanged: ($newStatus) Firmware update is canceled. Change to CONNECTED.")
                setStatus(State.CONNECTED)
            }
            // setStatus(ERROR) posts the Error event; there is no separate firmware-failure event.
            FotaStatus.BATTERY_LOW, FotaStatus.EXCEPTION, FotaStatus.FOTA_BIN_FILE_NOT_FOUND, FotaStatus.COMMAND_FAILED, FotaStatus.TIMEOUT -> {
                connector.setReopenFlag(false)
                Log.i(TAG, "$CTAG.onFotaStatusChanged: ($newStatus) Firmware update failed. Change to ERROR.")
                setStatus(State.ERROR)
            }
            else -> {
                // Other statuses, and a null status, are only logged.
                Log.i(TAG, "$CTAG.onFotaStatusChanged: ($newStatus) Ignoring status change.")
            }
        }
    }
    // Only values in 0..100 that differ from the previous one are queued. For example, the inputs
    // 5, 5, 6, 101 give events for 5 and 6.
    override fun onFotaProgressChanged(progress: Int) {
        if (progress in 0 ..100) {
            if (lastFirmwareTransferProgress == null || lastFirmwareTransferProgress!! != progress) {
                lastFirmwareTransferProgress = progress
                eventQueue.put(Mbh001Event(Mbh001EventType.FirmwareTransferProgress, code = 0, arg = progress))
            }
        }
    }
    //endregion

    //region LorvevelConnectionListener
    /**
     * LorvevelConnectionListener: Lorvevel SDK status change
     * @param status SDK status value.
     */
    override fun onStatusChanged(status: Int) {
        // The raw SDK status is mapped to Mbh001ConnectionState; any value the when below does not
        // list is only logged.
        val connectionState = Mbh001ConnectionState.valueOf(status)
        val currentStatus = getStatus()
        when (connectionState) {
            Mbh001ConnectionState.CONNECTED -> {
                when (currentStatus) {
                    // The normal start: SPP is up, then device info is read, and the reply in
                    // onDeviceInfoRead decides between RACE and GATT.
                    State.CONNECTING_LORVEVEL -> {
                        Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is connected. Getting initial information.")
                        setStatus(State.COLLECTING_DEVICE_INFO)
                        LorvevelSDK.getInst().getLorvevelDeviceControl().getDeviceInfo(this)
                    }
                    // SPP has reopened after the new firmware was applied, so the reopen flag is
                    // no longer needed and the session is rebuilt the same way as after a first
                    // connect.
                    State.FIRMWARE_APPLYING -> {
                        Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is connected after firmware update. Getting initial information.")
                        connector.setReopenFlag(false)
                        setStatus(State.FIRMWARE_COLLECTING_DEVICE_INFO)
                        LorvevelSDK.getInst().getLorvevelDeviceControl().getDeviceInfo(this)
                    }
                    else -> {
                        // INIT
                        // CREATED
                        // COLLECTING_DEVICE_INFO
                        // CONNECTING_GATT
                        // CONNECTED
                        // DISCONNECTING_GATT
                        // DISCONNECTING_LORVEVEL
                        // FIRMWARE_TRANSFERRING
                        // FIRMWARE_DISCONNECTING_GATT
                        // FIRMWARE_COLLECTING_DEVICE_INFO
                        // FIRMWARE_CONNECTING_GATT
                        // FIRMWARE_ABORTING
                        // ERROR
                        Log.w(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is connected in invalid state: $currentStatus")
                        setStatus(State.ERROR)
                    }
                }
            }
            Mbh001ConnectionState.DISCONNECTING -> {
                when (currentStatus) {
                    // DISCONNECTING_LORVEVEL: reported at once by the connector.disconnect() call.
                    State.CONNECTED, State.DISCONNECTING_LORVEVEL -> {
                        Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is being disconnected.")
                    }
                    State.ERROR -> {
                        Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is being disconnected by error.")
                    }
                    else -> {
                        // INIT
                        // CREATED
                        // CONNECTING_LORVEVEL
                        // COLLECTING_DEVICE_INFO
                        // CONNECTING_GATT
                        // DISCONNECTED
                        // DISCONNECTING_GATT
                        // FIRMWARE_TRANSFERRING
                        // FIRMWARE_DISCONNECTING_GATT
                        // FIRMWARE_APPLYING
                        // FIRMWARE_COLLECTING_DEVICE_INFO
                        // FIRMWARE_CONNECTING_GATT
                        // FIRMWARE_ABORTING
                        Log.w(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is being disconnected in invalid state: $currentStatus")
                        setStatus(State.ERROR)
                    }
                }
            }
            Mbh001ConnectionState.DISCONNECTED -> {
                when (currentStatus) {
                    // The last step of a normal disconnect. setStatus posts the Disconnected event
                    // and calls stopSelf.
                    State.DISCONNECTING_LORVEVEL -> {
                        Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is disconnected successfully.")
                        setStatus(State.DISCONNECTED)
                    }
                    // Expected while the device restarts with the new firmware; the later
                    // CONNECTED report continues the sequence.
                    State.FIRMWARE_APPLYING -> {
                        Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is disconnected by applying a new firmware.")
                    }
                    State.ERROR -> {
                        Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is disconnected by error.")
                    }
                    else -> {
                        // INIT
                        // CREATED
                        // CONNECTING_LORVEVEL
                        // COLLECTING_DEVICE_INFO
                        // CONNECTING_GATT
                        // CONNECTED
                        // DISCONNECTING_GATT
                        // DISCONNECTED
                        // FIRMWARE_TRANSFERRING
                        // FIRMWARE_DISCONNECTING_GATT
                        // FIRMWARE_COLLECTING_DEVICE_INFO
                        // FIRMWARE_CONNECTING_GATT
                        // FIRMWARE_ABORTING
                        Log.w(TAG, "$CTAG.onStatusChanged: ($connectionState) SPP is disconnected in invalid state: $currentStatus")
                        setStatus(State.ERROR)
                    }
                }
            }
            // A connection error ends in ERROR from any state; from ERROR itself it changes
            // nothing.
            Mbh001ConnectionState.CONNECTION_ERROR -> {
                Log.w(TAG, "$CTAG.onStatusChanged: ($connectionState) Connection error occurred.")
                setStatus(State.ERROR)
            }
            else -> {
                Log.i(TAG, "$CTAG.onStatusChanged: ($connectionState)")
            }
        }
    }
    //endregion

    //region LorvevelDeviceListener
    override fun onDataReceived(deviceMessage: LorvevelBaseMsg?) {
        // Raw data is only logged; replies are handled in onRead and onChanged.
        Log.i(TAG, "$CTAG.onDataReceived: $deviceMessage")
    }

    // Write confirmations; only DEVICE_NAME is used, answering SetDeviceName. A null code or
    // message is dropped without any event, so that request gets no reply.
    override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
        Log.i(TAG, "$CTAG.onChanged: code=$code, msg=${msg?.getMsgID()}")
        if (code != null && msg != null) {
            val msgID = msg.getMsgID()
            when (msgID) {
                // as? gives null for a payload that is not a String, and onDeviceNameChanged
                // reports that as code 99.
                LorvevelMessageID.DEVICE_NAME ->
                    onDeviceNameChanged(code, msg.getMsgContent() as? String)
                else -> {}
            }
        }
    }

    // Read replies cover battery status, device info and RACE custom-command responses. A null
    // code or message, an unknown id, and a RACE reply that RaceResponse.parse returns as null are
    // dropped without an event.
    override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
        Log.i(TAG, "$CTAG.onRead: code=$code, msgID=${msg?.getMsgID()}")
        if (code != null && msg != null) {
            when (val msgID = msg.getMsgID()) {
                LorvevelMessageID.BATTERY_STATUS ->
                    onBatteryStatusRead(code, msg.getMsgContent() as? LorvevelBatteryInfo)
                LorvevelMessageID.DEVICE_INFO ->
                    onDeviceInfoRead(code, msg.getMsgContent() as? LinkedList<*>)
                LorvevelMessageID.SEND_CUSTOM_CMD -> {
                    // Each parsed RACE type becomes the event of matching name. The event carries
                    // the device's code and, for reads, the value.
                    val response = RaceResponse.parse(msg)
                    if (response != null) {
                        when (response.type) {
                            RaceResponse.Type.GetBatteryLevel ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.BatteryLevelObtained, response.code, response.batteryLevel))
                            RaceResponse.Type.GetFirmwareRevision ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.FirmwareRevisionObtained, response.code, response.firmwareRevision?.let { versionToString(it, 3) }))
                            RaceResponse.Type.GetChargingColor ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.ChargingColorObtained, response.code, response.chargingColor))
                            RaceResponse.Type.SetChargingColor ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.ChargingColorUpdated, response.code))
                            RaceResponse.Type.GetMuteReminderPrompt ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.MuteReminderPromptObtained, response.code, response.muteReminderPrompt))
                            RaceResponse.Type.SetMuteReminderPrompt ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.MuteReminderPromptUpdated, response.code))
                            RaceResponse.Type.GetMultipoint ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.MultipointObtained, response.code, response.multipoint))
                            RaceResponse.Type.SetMultipoint ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.MultipointUpdated, response.code))
                            RaceResponse.Type.GetIntelligentMic ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.IntelligentMicObtained, response.code, response.intelligentMic))
                            RaceResponse.Type.SetIntelligentMic ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.IntelligentMicUpdated, response.code))
                            RaceResponse.Type.GetAutoPowerOffTime ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.AutoPowerOffTimeObtained, response.code, response.autoPowerOffTime))
                            RaceResponse.Type.SetAutoPowerOffTime ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.AutoPowerOffTimeUpdated, response.code))
                            RaceResponse.Type.GetEqInfo ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.EqInfoObtained, response.code, response.eqInfo))
                            // A success acknowledgement sends the next staged EQ band, or the
                            // final code 0 event. An error ends the chain with the device's code
                            // and leaves any later bands staged.
                            RaceResponse.Type.SetEqParam ->
                                if (response.code == 0) dispatchSetEqParam(Mbh001Protocol.RACE)
                                else eventQueue.put(Mbh001Event(Mbh001EventType.EqParamUpdated, response.code))
                            RaceResponse.Type.GetSerialNumber ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.SerialNumberObtained, response.code, response.serialNumber))
                            RaceResponse.Type.SetSerialNumber ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.SerialNumberUpdated, response.code))
                            RaceResponse.Type.GetDeviceColor ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.DeviceColorObtained, response.code, response.deviceColor))
                            RaceResponse.Type.SetDeviceColor ->
                                eventQueue.put(Mbh001Event(Mbh001EventType.DeviceColorUpdated, response.code))
                        }
                    }
                }
                else -> {}
            }
        }
    }
    //endregion

    //region Internal callbacks
    private fun onBatteryStatusRead(code: LorvevelStatusCode, batteryInfo: LorvevelBatteryInfo?) {
        // There are three outcomes, all as BatteryLevelObtained: the SDK's error code, 99 for a
        // missing payload, or the success code with masterLevel as arg.
        if (code != LorvevelStatusCode.STATUS_SUCCESS) {
            Log.w(TAG, "$CTAG.onBatteryStatusRead: Failed to get battery status: code=$code")
            eventQueue.put(Mbh001Event(Mbh001EventType.BatteryLevelObtained, code.value))
        } else if (batteryInfo == null) {
            Log.w(TAG, "$CTAG.onBatteryStatusRead: batteryInfo is null.")
            eventQueue.put(Mbh001Event(Mbh001EventType.BatteryLevelObtained, 99))
        } else {
            Log.i(TAG, "$CTAG.onBatteryStatusRead: battery level = ${batteryInfo.masterLevel}")
            eventQueue.put(Mbh001Event(Mbh001EventType.BatteryLevelObtained, code.value, batteryInfo.masterLevel))
        }
    }

    // One reply handler with two roles. In COLLECTING_DEVICE_INFO or
    // FIRMWARE_COLLECTING_DEVICE_INFO it drives the connection sequence, and any problem means
    // ERROR. In every other state it answers a GetDeviceInfo request with a DeviceInfoObtained
    // event.
    private fun onDeviceInfoRead(code: LorvevelStatusCode, deviceInfo: LinkedList<*>?) {
        val currentStatus = getStatus()
        if (currentStatus == State.COLLECTING_DEVICE_INFO || currentStatus == State.FIRMWARE_COLLECTING_DEVICE_INFO) {
            if (code != LorvevelStatusCode.STATUS_SUCCESS) {
                Log.w(TAG, "$CTAG.onDeviceInfoRead: Failed to collect device information: code=$code")
                setStatus(State.ERROR)
            } else if (deviceInfo == null) {
                Log.w(TAG, "$CTAG.onDeviceInfoRead: Collected device information is null.")
                setStatus(State.ERROR)
            } else {
                // The payload list may hold other objects, so the first LorvevelDevice is used.
                val lorvevelDevice = deviceInfo.find{ it is LorvevelDevice } as? LorvevelDevice
                if (lorvevelDevice != null) {
                    // Missing SDK fields are stored as empty strings, so none of the seven fields
                    // is null.
                    this.deviceInfo = Mbh001DeviceInfo(
                        lorvevelDevice.getDeviceVid() ?: "",
                        lorvevelDevice.getDevicePid() ?: "",
                        lorvevelDevice.getDeviceMid() ?: "",
                        lorvevelDevice.getDeviceUid() ?: "",
                        lorvevelDevice.getDeviceMAC() ?: "",
                        lorvevelDevice.getDeviceName() ?: "",
                        lorvevelDevice.getFirmwareVer() ?: ""
                    )
                    Log.i(TAG, "$CTAG.onDeviceInfoRead: ${this.deviceInfo}")
                } else {
                    Log.w(TAG, "$CTAG.onDeviceInfoRead: No LorvevelDevice object found in the collected device information.")
                    setStatus(State.ERROR)
                    return
                }

                // Check the firmware version in the device information and decide whether to
                // use RACE.
                val firmwareRevisionStr = lorvevelDevice.getFirmwareVer() ?: ""
                // A leading "v" is dropped before parsing. Any exception from parseVersion leaves
                // the number null, which turns RACE off and leads to the GATT path.
                val firmwareRevisionNum = try {
                    var substr = if (firmwareRevisionStr.startsWith("v")) {
                        firmwareRevisionStr.drop(1)
                    } else {
                        firmwareRevisionStr
                    }
                    // The mask clears the lowest byte and the sign bit, so only the upper version
                    // fields take part in the comparisons below.
                    parseVersion(substr) and 0x7fffff00
                } catch (_: Exception) {
                    null
                }
                // Worked values: 0x010000FF masks to 0x01000000 and gives false. 0x01020000 is in
                // the 01 range but not its base, so true. 0x05000000 falls to the else branch and
                // is below 0x0a000000, so false. 0x0a000000 and above give true.
                raceEnabled =
                    if (firmwareRevisionNum != null) {
                        when (firmwareRevisionNum) {
                            in 0x01000000 until 0x02000000 -> {
                                // 01.XX
                                firmwareRevisionNum != 0x01000000
                            }
                            else -> {
                                // 0A.XX and above.
                                firmwareRevisionNum >= 0x0a000000
                            }
                        }
                    } else {
                        false
                    }
                Log.i(TAG, "$CTAG.onDeviceInfoRead: raceEnabled=$raceEnabled")

                // raceEnabled and gattConnected are set before setStatus, so the capability sent
                // with Connected or FirmwareUpdateSucceeded is 2.
                if (raceEnabled) {
                    // Use SPP+RACE only.
                    Log.i(TAG, "$CTAG.onDeviceInfoRead: Running in SPP+RACE mode.")
                    gattConnected = false
                    setStatus(State.CONNECTED)
                } else {
                    // Establish the GATT connection.
                    Log.i(TAG, "$CTAG.onDeviceInfoRead: Device information has been collected. Connecting GATT.")
                    // macAddress is non-null here: the collecting states are reached only through
                    // CONNECTING_LORVEVEL, which onStartCommand sets only after a successful
                    // parse.
                    val bluetoothDevice = bluetooth.getBluetoothDevice(macAddress!!)
                    // The prior state picks the connecting state, so the later move to CONNECTED
                    // posts Connected or FirmwareUpdateSucceeded to match.
                    if (currentStatus == State.COLLECTING_DEVICE_INFO) {
                        setStatus(State.CONNECTING_GATT)
                    } else {
                        setStatus(State.FIRMWARE_CONNECTING_GATT)
                    }
                    if (!gattClient.connect(bluetoothDevice)) {
                        // This may occur when the GATT connection is currently
                        // connected or being connected.
                        Log.w(TAG, "$CTAG.onDeviceInfoRead: Failed to start GATT connection.")
                        setStatus(State.ERROR)
                    }
                }
            }
        } else {
            // The payload is handled as above, but the result only becomes an event: the SDK's
            // error code, 99 for a missing list or no LorvevelDevice, or the success code with a
            // fresh Mbh001DeviceInfo. The stored deviceInfo field and the state are left
            // unchanged.
            val event = if (code != LorvevelStatusCode.STATUS_SUCCESS) {
                Log.w(TAG, "$CTAG.onDeviceInfoRead: Failed to get device information: code=$code")
                Mbh001Event(Mbh001EventType.DeviceInfoObtained, code.value)
            } else if (deviceInfo == null) {
                Log.w(TAG, "$CTAG.onDeviceInfoRead: deviceInfo is null.")
                Mbh001Event(Mbh001EventType.DeviceInfoObtained, 99)
            } else {
                val lorvevelDevice = deviceInfo.find{ it is LorvevelDevice } as? LorvevelDevice
                if (lorvevelDevice != null) {
                    val info = Mbh001DeviceInfo(
                        lorvevelDevice.getDeviceVid() ?: "",
                        lorvevelDevice.getDevicePid() ?: "",
                        lorvevelDevice.getDeviceMid() ?: "",
                        lorvevelDevice.getDeviceUid() ?: "",
                        lorvevelDevice.getDeviceMAC() ?: "",
                        lorvevelDevice.getDeviceName() ?: "",
                        lorvevelDevice.getFirmwareVer() ?: ""
                    )
                    Log.i(TAG, "$CTAG.onDeviceInfoRead: $deviceInfo")
                    Mbh001Event(Mbh001EventType.DeviceInfoObtained, code.value, info)
                } else {
                    Log.w(TAG, "$CTAG.onDeviceInfoRead: No LorvevelDevice object found.")
                    Mbh001Event(Mbh001EventType.DeviceInfoObtained, 99)
                }
            }
            eventQueue.put(event)
        }
    }

    // The same three-way result as the battery handler: the SDK's error code, 99 for a missing
    // name, or success with the name the device reports.
    private fun onDeviceNameChanged(code: LorvevelStatusCode, deviceName: String?) {
        val event = if (code != LorvevelStatusCode.STATUS_SUCCESS) {
            Log.w(TAG, "$CTAG.onDeviceNameChanged: Failed to update device name: code=$code")
            Mbh001Event(Mbh001EventType.DeviceNameUpdated, code.value)
        } else if (deviceName == null) {
            Log.w(TAG, "$CTAG.onDeviceNameChanged: deviceName is null.")
            Mbh001Event(Mbh001EventType.DeviceNameUpdated, 99)
        } else {
            Log.i(TAG, "$CTAG.onDeviceNameChanged: $deviceName")
            Mbh001Event(Mbh001EventType.DeviceNameUpdated, code.value, deviceName)
        }
        eventQueue.put(event)
    }

    /**
     * ILogCallback#outputLog
     */
    override fun outputLog(message: String?) {
        // Receives SDK log lines from the CallbackPrinter added in onCreate; null lines are
        // dropped.
        if (message != null) {
            Log.d(TAG, message)
        }
    }
    //endregion

    //region: GattClientCallback
    override fun onGattConnected() {
        // Accepted only while a GATT connect started by onDeviceInfoRead is pending. gattConnected
        // is set before setStatus, so CONNECTED carries bit 0x01.
        val currentStatus = getStatus()
        when (currentStatus) {
            State.CONNECTING_GATT -> {
                Log.i(TAG, "$CTAG.onGattConnected: GATT connected successfully.")
                gattConnected = true
                setStatus(State.CONNECTED)
            }
            State.FIRMWARE_CONNECTING_GATT -> {
                Log.i(TAG, "$CTAG.onGattConnected: GATT connected successfully after firmware update.")
                gattConnected = true
                setStatus(State.CONNECTED)
            }
            else -> {
                // INIT
                // CREATED
                // CONNECTING_LORVEVEL
                // COLLECTING_DEVICE_INFO
                // CONNECTED
                // DISCONNECTING_GATT
                // DISCONNECTED
                // DISCONNECTING_LORVEVEL
                // FIRMWARE_TRANSFERRING
                // FIRMWARE_DISCONNECTING_GATT
                // FIRMWARE_COLLECTING_DEVICE_INFO
                // FIRMWARE_APPLYING
                // FIRMWARE_ABORTING
                // ERROR
                Log.w(TAG, "$CTAG.onGattConnected: GATT is connected in invalid status: $currentStatus")
                setStatus(State.ERROR)
            }
        }
    }
    // The state tells what this disconnect means. A failed connect falls back to SPP-only
    // CONNECTED with gattConnected false. A requested disconnect continues to the SPP step. After
    // a firmware transfer it starts applying the image. In DISCONNECTED, as after a forced
    // disconnect, it is only logged.
    override fun onGattDisconnected() {
        val currentStatus = getStatus()
        when (currentStatus) {
            State.CONNECTING_GATT -> {
                Log.w(TAG, "$CTAG.onGattDisconnected: GATT connection failed. Running in SPP-only mode.")
                gattConnected = false
                setStatus(State.CONNECTED)
            }
            State.DISCONNECTING_GATT -> {
                Log.i(TAG, "$CTAG.onGattDisconnected: GATT is disconnected successfully.")
                gattConnected = false
                setStatus(State.DISCONNECTING_LORVEVEL)
                connector.disconnect()
            }
            State.FIRMWARE_DISCONNECTING_GATT -> {
                Log.i(TAG, "$CTAG.onGattDisconnected: GATT is disconnected after transferring firmware image.")
                gattConnected = false
                setStatus(State.FIRMWARE_APPLYING)
                LorvevelSDK.getInst().getLorvevelFotaControl().applyNewFirmware(BATTERY_LEVEL_THRESHOLD)
            }
            State.FIRMWARE_CONNECTING_GATT -> {
                Log.w(TAG, "$CTAG.onGattDisconnected: GATT connection failed after firmware update. Running in SPP-only mode.")
                gattConnected = false
                setStatus(State.CONNECTED)
            }
            State.DISCONNECTED -> {
                Log.i(TAG, "$CTAG.onGattDisconnected: GATT is disconnected in DISCONNECTED state.")
            }
            else -> {
                // INIT
                // CREATED
                // CONNECTING_LORVEVEL
                // COLLECTING_DEVICE_INFO
                // CONNECTED
                // DISCONNECTING_LORVEVEL
                // FIRMWARE_TRANSFERRING
                // FIRMWARE_COLLECTING_DEVICE_INFO
                // FIRMWARE_APPLYING
                // FIRMWARE_ABORTING
                // ERROR
                Log.w(TAG, "$CTAG.onGattDisconnected: GATT is disconnected in invalid status: $currentStatus")
                setStatus(State.ERROR)
            }
        }
    }
    // Any GATT error moves to ERROR whatever the state, and from ERROR no further transition is
    // accepted.
    override fun onGattError(state: GattClient.State, code: GattClient.ErrorCode, message: String) {
        Log.i(TAG, "$CTAG.onGattError: state=$state, code=$code, message=$message")
        setStatus(State.ERROR)
    }
    // GATT read results are posted with code 0 and the value; these read callbacks have no error
    // case of their own.
    override fun onGattGetModelNumber(modelNumber: String) {
        Log.i(TAG, "$CTAG.onGattGetModelNumber: $modelNumber")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.ModelNumberObtained, code = 0, arg = modelNumber))
    }
    override fun onGattGetManufacturerName(manufacturerName: String) {
        Log.i(TAG, "$CTAG.onGattGetManufacturerName: $manufacturerName")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.ManufacturerNameObtained, code = 0, arg = manufacturerName))
    }
    override fun onGattGetHardwareRevision(hardwareRevision: String) {
        Log.i(TAG, "$CTAG.onGattGetHardwareRevision: $hardwareRevision")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.HardwareRevisionObtained, code = 0, arg = hardwareRevision))
    }
    override fun onGattGetSerialNumber(serialNumber: String) {
        Log.i(TAG, "$CTAG.onGattGetSerialNumber: $serialNumber")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.SerialNumberObtained, code = 0, arg = serialNumber))
    }
    override fun onGattGetFirmwareRevision(firmwareRevision: String) {
        Log.i(TAG, "$CTAG.onGattGetFirmwareRevision: $firmwareRevision")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.FirmwareRevisionObtained, code = 0, arg = firmwareRevision))
    }
    override fun onGattGetBatteryLevel(batteryLevel: Int) {
        Log.i(TAG, "$CTAG.onGattGetBatteryLevel: $batteryLevel")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.BatteryLevelObtained, code = 0, arg = batteryLevel))
    }
    override fun onGattGetChargingColor(chargingColor: ChargingColor) {
        Log.i(TAG, "$CTAG.onGattGetChargingColor: $chargingColor")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.ChargingColorObtained, code = 0, arg = chargingColor))
    }
    // Write confirmations post the event with no code or arg given, so the event's own defaults
    // apply.
    override fun onGattSetChargingColor() {
        Log.i(TAG, "$CTAG.onGattSetChargingColor")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.ChargingColorUpdated))
    }
    override fun onGattGetMuteReminderPrompt(muteReminderPrompt: Boolean) {
        Log.i(TAG, "$CTAG.onGattGetMuteReminderPrompt: $muteReminderPrompt")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.MuteReminderPromptObtained, code = 0, arg = muteReminderPrompt))
    }
    override fun onGattSetMuteReminderPrompt() {
        Log.i(TAG, "$CTAG.onGattSetMuteReminderPrompt")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.MuteReminderPromptUpdated))
    }
    override fun onGattGetEqSettings(eqInfo: EqInfo) {
        Log.i(TAG, "$CTAG.onGattGetEqSettings")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.EqInfoObtained, code = 0, arg = eqInfo))
    }
    // The acknowledgement is not an event by itself: it sends the next staged band, and only the
    // end of the chain or an error posts EqParamUpdated.
    override fun onGattSetEqSettings() {
        Log.i(TAG, "$CTAG.onGattSetEqSettings")
        dispatchSetEqParam(Mbh001Protocol.GATT)
    }
    override fun onGattGetMultipoint(multipoint: Boolean) {
        Log.i(TAG, "$CTAG.onGattGetMultipoint: $multipoint")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.MultipointObtained, code = 0, arg = multipoint))
    }
    override fun onGattSetMultipoint() {
        Log.i(TAG, "$CTAG.onGattSetMultipoint")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.MultipointUpdated))
    }
    override fun onGattGetIntelligentMic(intelligentMic: Boolean) {
        Log.i(TAG, "$CTAG.onGattGetIntelligentMic: $intelligentMic")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.IntelligentMicObtained, code = 0, arg = intelligentMic))
    }
    override fun onGattSetIntelligentMic() {
        Log.i(TAG, "$CTAG.onGattSetIntelligentMic")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.IntelligentMicUpdated))
    }
    override fun onGattGetAutoPowerOffTime(autoPowerOffTime: AutoPowerOffTime) {
        Log.i(TAG, "$CTAG.onGattGetAutoPowerOffTime: $autoPowerOffTime")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.AutoPowerOffTimeObtained, code = 0, arg = autoPowerOffTime))
    }
    override fun onGattSetAutoPowerOffTime() {
        Log.i(TAG, "$CTAG.onGattSetAutoPowerOffTime")
        eventQueue.put(Mbh001Event(type = Mbh001EventType.AutoPowerOffTimeUpdated))
    }
    //endregion
}
