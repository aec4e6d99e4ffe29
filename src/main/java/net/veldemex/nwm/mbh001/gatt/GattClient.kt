/*
 * Drives one Bluetooth LE GATT connection to an MBH001 through a small state machine, so that
 * connection work, reads and writes are issued one at a time. connect() starts the link and a
 * one-shot timer, onConnectionStateChange() starts service discovery, and onServicesDiscovered()
 * fills characteristicMap, reporting onGattConnected() only when every required characteristic was
 * found. Each public get or set call only issues one read or write and returns whether it was
 * issued. The decoded value or the completion arrives later: the read or write callback routes by
 * characteristic UUID to a handler that validates the bytes, puts the state back to CONNECTED and
 * calls the matching GattClientCallback method. Failures move the state to ERROR and call
 * onGattError(); reset() or disconnect() tear the link down, and onGattDisconnected() reports the
 * end.
 */
package net.veldemex.nwm.mbh001.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import net.veldemex.nwm.mbh001.AutoPowerOffTime
import net.veldemex.nwm.mbh001.ChargingColor
import net.veldemex.nwm.mbh001.EqInfo
import net.veldemex.nwm.mbh001.EqParam
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Package-wide log tag taken from the shared definitions; messages from this class add CTAG to the
 * text so they can be told apart.
 */
internal const val TAG = net.veldemex.nwm.util.Defs.NwmTag

// =======================================================================================
// Class GattClient
// =======================================================================================

/**
 * This object provides a simplified BLE GATT client (which must be connected to
 * a GATT server) to communicate with MBH001 via BLE.
 *
 * @property callback [GattClientCallback] object to receive the callback events.
 */
class GattClient(
    private val context: Context,
    private val callback: GattClientCallback?
) : BluetoothGattCallback() {
    /**
     * Holds the UUIDs that discovery looks for and that the read and write callbacks dispatch on;
     * the standard ones are built by UUID16() from the base UUID described below, the others are
     * given as two raw 64-bit halves.
     */
    companion object {
        //-------------------------------------------------------------------------------
        // BLE GATT UUID (Universally Unique Identifier) pattern:
        //
        //   BASE_UUID = 0x00000000-0000-1000-8000-00805F9B34FB
        //
        // 16-bit May be replaced with 16-bit one. Its range is from 0x0000 to 0xFFFF.
        //
        //   16-bit UUID = 0x0000XXXX-0000-1000-8000-00805F9B34FB
        //
        // Bluetooth SIG adopted 16-bit UUIDs.
        //   https://www.bluetooth.com/specifications/assigned-numbers/
        //
        // ---------------------------------------------------------------------
        // | Service                           | ShortUUID | UUID                  |
        // |-----------------------------------|-----------|-----------------------|
        // | Battery Service                   | 0x180F    | 0x0000180F-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        // |-----------------------------------|-----------|-----------------------|
        // | Device Information Service        | 0x180A    | 0x0000180A-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        //
        // ---------------------------------------------------------------------
        // | Characteristic                    | ShortUUID | UUID                  |
        // |-----------------------------------|-----------|-----------------------|
        // | Battery Level                     | 0x2A19    | 0x00002A19-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        // |-----------------------------------|-----------|-----------------------|
        // | Firmware Revision String          | 0x2A26    | 0x00002A26-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        // |-----------------------------------|-----------|-----------------------|
        // | Hardware Revision String          | 0x2A27    | 0x00002A27-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        // |-----------------------------------|-----------|-----------------------|
        // | Manufacturer Name String          | 0x2A29    | 0x00002A29-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        // |-----------------------------------|-----------|-----------------------|
        // | Model Number String               | 0x2A24    | 0x00002A24-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        // |-----------------------------------|-----------|-----------------------|
        // | Serial Number String              | 0x2A25    | 0x00002A25-0000-1000- |
        // |                                   |           |   8000-00805F9B34FB   |
        //
        //-------------------------------------------------------------------------------

        private val BASE_UUID_MSB: Long = 0x1000L
        /**
         * The low 64 bits of the base UUID. Its top bit is set, so the value is above
         * Long.MAX_VALUE; it is written as an unsigned literal and reinterpreted with toLong(),
         * which keeps the same 64 bits as a negative Long, the form java.util.UUID takes.
         */
        private val BASE_UUID_LSB: Long = 0x8000_0080_5F9B_34FBUL.toLong()

        /**
         * Builds a full UUID from a 16-bit short UUID by placing it in bits 32 to 47 of the high
         * half and keeping the base's 0x1000 in the low bits. For 0x180F: 0x180F shl 32 is
         * 0x0000180F00000000, or 0x1000 gives 0x0000180F00001000, which with BASE_UUID_LSB prints
         * as 0000180f-0000-1000-8000-00805f9b34fb.
         */
        private fun UUID16(thirdWord: UShort): UUID {
            val msb = BASE_UUID_MSB or ((thirdWord.toULong() and 0xFFFFUL) shl 32).toLong()
            return UUID(msb, BASE_UUID_LSB)
        }

        const val CTAG = "GattClient"

        /**
         * Covers connect and service discovery together: startTimer() runs in connect(), and the
         * timer is stopped by the connection or discovery callbacks or by reset(), so a device
         * that connects in 4 s but needs 2 s more to list its services still hits the 5 s limit.
         */
        private const val GATT_CONNECTION_TIMEOUT_MS = 5_000L

        /**
         * Both service UUIDs are 16-bit assigned numbers, so they expand through UUID16() as in
         * the table above.
         */
        private val DEVICE_INFORMATION_SERVICE_UUID             = UUID16(0x180AU)
        private val BATTERY_SERVICE_UUID                        = UUID16(0x180FU)
        /**
         * A full 128-bit UUID given as its high and low 64-bit halves rather than built from the
         * base UUID. Unlike the other UUIDs here it is not private.
         */
        val SHURI_CUSTOM_SERVICE_UUID                           = UUID(7937430828957385536L,
                                                                       -5829340261747367946L)

        /**
         * The five Device Information strings have no fixed length; their read handlers only
         * reject an empty value and decode the bytes as UTF-8.
         */
        private val MODEL_NUMBER_UUID                           = UUID16(0x2A24U)       // ? bytes, string
        private val MANUFACTURER_NAME_UUID                      = UUID16(0x2A29U)       // ? bytes, string
        private val HARDWARE_REVISION_UUID                      = UUID16(0x2A27U)       // ? bytes, string
        private val SERIAL_NUMBER_UUID                          = UUID16(0x2A25U)       // ? bytes, string
        private val FIRMWARE_REVISION_UUID                      = UUID16(0x2A26U)       // ? bytes, string
        /**
         * The read handler requires exactly one byte, treats it as unsigned 0 to 255 and accepts
         * only 0 to 100.
         */
        private val BATTERY_LEVEL_UUID                          = UUID16(0x2A19U)       // 1 byte, uint8
        /**
         * This and the five UUIDs after it belong to the custom service and are full 128-bit
         * values in two signed halves, matched against discovered UUIDs by value. The trailing
         * notes give the sizes their read handlers enforce: 15 bytes for the EQ settings and one
         * byte for each of the others.
         */
        private val CHARGING_COLOR_UUID                         = UUID(1599044951636397530L,
                                                                       -7800035335675425746L)
                                                                                        // 1 byte, uint8
        private val MUTE_REMINDER_PROMPT_UUID                   = UUID(-2833545374956762044L,
                                                                       -7945550068352625966L)
                                                                                        // 1 byte, uint8
        private val EQ_SETTINGS_UUID                            = UUID(-5100828072075507199L,
                                                                       -9217811845531598670L)
                                                                                        // 15 bytes
        private val MULTIPOINT_UUID                             = UUID(5844305755494631475L,
                                                                       -8298008863014305852L)
                                                                                        // 1 byte, bool
        private val INTELLIGENT_MIC_UUID                        = UUID(4107440418531524740L,
                                                                       -8560860326030584790L)
                                                                                        // 1 byte, bool
        private val AUTO_POWER_OFF_TIME_UUID                    = UUID(-965943919813246314L,
                                                                       -7433846662652989603L)
                                                                                        // 1 byte, uint8
    }

    //---------------------------------------------------------------------------------------------
    // Definitions for State Machine
    //---------------------------------------------------------------------------------------------

    enum class State {
        DISCONNECTED,   // Initial state. Transitions to CONNECTING by connect().
        CONNECTING,     // Waiting for transition to STATE_CONNECTED in onConnectionStateChange.
                        // STATE_CONNECTED -> DISCOVERING, STATE_DISCONNECTED -> DISCONNECTING
        DISCOVERING,    // Waiting for onServiceDiscovered callback triggered by discoverService().
                        // Success -> CONNECTED, Fail -> DISCONNECTING
        CONNECTED,      // Waiting for some getFXX() or setFXX() function calls.
                        // Transitions to GETTING_VALUE by getFXX() or SETTING_VALUE by setFXX()
        GETTING_VALUE,  // Waiting for onCharacteristicRead() callback triggered by getFXX().
                        // Success -> CONNECTED, Fail -> ERROR
        SETTING_VALUE,  // Waiting for onCharacteristicWrite() callback triggered by setFXX().
                        // Success -> CONNECTED, Fail -> ERROR
        DISCONNECTING,  // Waiting for disconnect() call to complete.
                        // -> DISCONNECTED
        ERROR,          // Abnormal state. Transitions to RESETTING or DISCONNECTED by reset().
        /**
         * Entered only by reset() when a connection object exists; the next connection event
         * closes it whatever its status, and only a clean disconnect reports onGattDisconnected().
         */
        RESETTING,      // Disconnect GATT immediately.
    }

    /**
     * Passed to onGattError() together with the state in which the failing event arrived and a
     * short detail text; the client then stays in ERROR until reset() or a forced disconnect().
     */
    enum class ErrorCode {
        UNEXPECTED_STATE,           // Unexpected transition in onConnectionStateChange().
        UNEXPECTED_STATUS,          // Unexpected transition in onCharacteristicRead/Write().
        UNEXPECTED_NEW_STATE,       // Unexpected newState in onConnectionStateChange().
        NO_CHARACTERISTIC,          // Internal error. No characteristic in onCharacteristicRead/Write().
        /**
         * Raised for empty strings and for fixed-size values whose byte count differs, e.g. a
         * two-byte battery level.
         */
        INVALID_DATA_LENGTH,        // Length of data that gets read is invalid.
        INVALID_DATA,               // Content of data that gets read is invalid.
    }

    /**
     * Current step of the state machine; most public calls check it before acting, and the read,
     * write and connection callbacks branch on it to decide whether an event was expected.
     */
    private var state = State.DISCONNECTED

    /**
     * Non-null only while the connect-and-discover guard is armed; the timer task reads it under
     * the lock to tell whether it was stopped in the meantime.
     */
    private var gattTimer: Timer? = null

    /**
     * Connection object returned by connectGatt(). Every path that sets it back to null also moves
     * the state to DISCONNECTED.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * UUIDs of the recognized services seen in the latest discovery; emptied by connect() and by
     * the full teardown paths.
     */
    private val serviceSet = mutableSetOf<UUID>()
    /**
     * Discovered characteristics keyed by UUID; the get and set helpers look their target up here,
     * so a characteristic not found at discovery makes the call return false with a warning.
     */
    private val characteristicMap = mutableMapOf<UUID, BluetoothGattCharacteristic>()

    /**
     * Starts a connection from DISCONNECTED only and returns true once the request is handed to
     * the platform, not when the link is up; the outcome arrives later as onGattConnected(),
     * onGattDisconnected() or onGattError(). A call while any earlier connection is still active
     * or pending returns false.
     */
    fun connect(device: BluetoothDevice): Boolean {
        return if (state != State.DISCONNECTED) {
            Log.w(TAG, "$CTAG.connect: Invalid state: $state")
            false
        } else {
            Log.i(TAG, "$CTAG.connect")
            // The state changes before connectGatt() is called so that the first connection
            // callback finds CONNECTING; the caches are emptied so nothing from an earlier link
            // carries over into this one.
            state = State.CONNECTING
            startTimer()
            serviceSet.clear()
            characteristicMap.clear()
            // TRANSPORT_LE opens the link over BLE, as the class describes. The timer is started
            // before this call, so a connectGatt that never reports back still ends in a forced
            // disconnect after GATT_CONNECTION_TIMEOUT_MS.
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
            true
        }
    }

    /**
     * Asks the link to drop. Without forced it is accepted only in CONNECTED or RESETTING, so a
     * caller cannot cut into a pending read, write or discovery; the internal error paths pass
     * true to get out of CONNECTING or DISCOVERING. Completion comes later, in the DISCONNECTING
     * branch of onConnectionStateChange(), which closes the connection and calls
     * onGattDisconnected().
     */
    fun disconnect(forced: Boolean = false): Boolean {
        return if ((state != State.CONNECTED) && (state != State.RESETTING) && !forced) {
            Log.w(TAG, "$CTAG.disconnect: Invalid state: $state")
            false
        } else {
            Log.i(TAG, "$CTAG.disconnect")
            state = State.DISCONNECTING
            gatt?.disconnect()
            true
        }
    }

    /**
     * True exactly when a get or set call would pass its state check, so a caller can use it to
     * tell whether the previous request's callback has arrived.
     */
    fun isIdle(): Boolean {
        return (state == State.CONNECTED)
    }

    /**
     * The way out of ERROR, usable from any state. The timer is stopped first so its task cannot
     * issue a second disconnect on top of this one. With a connection object the teardown is
     * asynchronous and ends in the RESETTING branch of onConnectionStateChange(); without one the
     * fields are cleared here and no callback is made.
     */
    fun reset() {
        stopTimer()
        if (gatt != null) {
            Log.i(TAG, "$CTAG.reset: Disconnecting.")
            state = State.RESETTING
            gatt?.disconnect()
        } else {
            Log.i(TAG, "$CTAG.reset: Not connected.")

            gatt = null
            serviceSet.clear()
            characteristicMap.clear()
            state = State.DISCONNECTED
        }
    }

    /**
     * Each getter only issues a read and returns whether it was issued; the value comes later
     * through the matching onGattGet callback, or through onGattError() if the bytes fail
     * validation.
     */
    fun getModelNumber(): Boolean = getCharacteristicValue("getModelNumber", MODEL_NUMBER_UUID)
    fun getManufacturerName(): Boolean = getCharacteristicValue("getManufacturerName", MANUFACTURER_NAME_UUID)
    fun getHardwareRevision(): Boolean = getCharacteristicValue("getHardwareRevision", HARDWARE_REVISION_UUID)
    fun getSerialNumber(): Boolean = getCharacteristicValue("getSerialNumber", SERIAL_NUMBER_UUID)
    fun getFirmwareRevision(): Boolean = getCharacteristicValue("getFirmwareRevision", FIRMWARE_REVISION_UUID)

    /**
     * Battery level and charging color are read the same way; both of their handlers require a
     * single byte.
     */
    fun getBatteryLevel(): Boolean = getCharacteristicValue("getBatteryLevel", BATTERY_LEVEL_UUID)
    fun getChargingColor(): Boolean = getCharacteristicValue("getChargingColor", CHARGING_COLOR_UUID)
    /**
     * The enum's id is sent as a single byte; toByte() keeps only its low 8 bits.
     */
    fun setChargingColor(chargingColor: ChargingColor): Boolean {
        val data = byteArrayOf(chargingColor.id.toByte())
        return setCharacteristicValue("setChargingColor", CHARGING_COLOR_UUID, data)
    }
    fun getMuteReminderPrompt(): Boolean = getCharacteristicValue("getMuteReminderPrompt", MUTE_REMINDER_PROMPT_UUID)
    /**
     * Booleans travel as 1 or 0, the only two values the matching read handler accepts.
     */
    fun setMuteReminderPrompt(muteReminderPrompt: Boolean): Boolean {
        val data = byteArrayOf((if (muteReminderPrompt) 1 else 0).toByte())
        return setCharacteristicValue("setMuteReminderPrompt", MUTE_REMINDER_PROMPT_UUID, data)
    }
    fun getMultipoint(): Boolean = getCharacteristicValue("getMultipoint", MULTIPOINT_UUID)
    /**
     * Same 1 or 0 encoding as setMuteReminderPrompt(); completion is reported by
     * onGattSetMultipoint().
     */
    fun setMultipoint(multipoint: Boolean): Boolean {
        val data = byteArrayOf((if (multipoint) 1 else 0).toByte())
        return setCharacteristicValue("setMultipoint", MULTIPOINT_UUID, data)
    }
    fun getIntelligentMic(): Boolean = getCharacteristicValue("getIntelligentMic", INTELLIGENT_MIC_UUID)
    /**
     * Same 1 or 0 encoding; completion is reported by onGattSetIntelligentMic().
     */
    fun setIntelligentMic(intelligentMic: Boolean): Boolean {
        val data = byteArrayOf((if (intelligentMic) 1 else 0).toByte())
        return setCharacteristicValue("setIntelligentMic", INTELLIGENT_MIC_UUID, data)
    }
    fun getAutoPowerOffTime(): Boolean = getCharacteristicValue("getAutoPowerOffTime", AUTO_POWER_OFF_TIME_UUID)
    /**
     * Sends the enum's id as one byte; a later read is mapped back through the table in
     * onAutoPowerOffTimeRead(), 0 to 4.
     */
    fun setAutoPowerOffTime(autoPowerOffTime: AutoPowerOffTime): Boolean {
        val data = byteArrayOf(autoPowerOffTime.id.toByte())
        return setCharacteristicValue("setAutoPowerOffTime", AUTO_POWER_OFF_TIME_UUID, data)
    }
    /**
     * The whole EQ state is read at once and must be exactly 15 bytes, while setEqParam() writes
     * one entry at a time.
     */
    fun getEqInfo(): Boolean = getCharacteristicValue("getEqInfo", EQ_SETTINGS_UUID)
    /**
     * Writes one EQ entry chosen by an index of 1 to 5; any other index is rejected before the
     * state is checked. Byte 0 is 0xF0 plus the index, so index 2 gives 0xF2 (242, stored as the
     * signed byte -14), and eqParam serializes itself into the buffer from offset 1.
     */
    fun setEqParam(index: Int, eqParam: EqParam): Boolean {
        return if (index !in 1..5) {
            Log.w(TAG, "$CTAG.setEqParam: index must be 1-5 but $index.")
            false
        } else {
            val data = ByteArray(4)
            data[0] = (0xF0 + index).toByte()
            eqParam.toByteArray(data, 1)
            setCharacteristicValue("setEqParam", EQ_SETTINGS_UUID, data)
        }
    }

    /**
     * Shared path for every getter: it requires CONNECTED and a characteristic cached at
     * discovery, then starts the read and returns true. A false return never changes the state, so
     * the caller may retry at once.
     */
    private fun getCharacteristicValue(title: String, uuid: UUID): Boolean {
        val logTitle = "$CTAG.getCharacteristicValue ($title)"

        if (state != State.CONNECTED ) {
            Log.w(TAG, "$logTitle: Invalid state: $state")
        } else {
            val characteristic = characteristicMap[uuid]
            if (characteristic == null) {
                Log.w(TAG, "$logTitle: No characteristic.")
            } else {
                // GETTING_VALUE is set before the request because the read callback checks for it
                // and may fire promptly; if the platform refuses the read, the state is put back.
                state = State.GETTING_VALUE
                if (gatt!!.readCharacteristic(characteristic)) return true
                Log.w(TAG, "$logTitle: readCharacteristic failed.")
                state = State.CONNECTED
            }
        }
        return false
    }

    /**
     * Write counterpart of getCharacteristicValue(), with the same preconditions and the same rule
     * that a false return leaves the state as it found it; the write API is chosen by platform
     * level.
     */
    fun setCharacteristicValue(title: String, uuid: UUID, data: ByteArray): Boolean {
        val logTitle = "$CTAG.setCharacteristicValue ($title)"

        if (state != State.CONNECTED ) {
            Log.w(TAG, "$logTitle: Invalid state: $state")
        } else {
            val characteristic = characteristicMap[uuid]
            if (characteristic == null) {
                Log.w(TAG, "$logTitle: No characteristic.")
            } else {
                // From API 33 the value is passed with the request and the call returns a status
                // code; WRITE_TYPE_DEFAULT asks for a write with response, which is what produces
                // onCharacteristicWrite().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    state = State.SETTING_VALUE
                    val error = gatt!!.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    if (error == BluetoothGatt.GATT_SUCCESS) return true
                    Log.w(TAG, "$logTitle: writeCharacteristic failed: error=$error")
                    state = State.CONNECTED
                } else {
                    // Before API 33 the value has to be stored on the characteristic object first;
                    // if that fails, the state has not been touched yet.
                    @Suppress("DEPRECATION")
                    if (!characteristic.setValue(data)) {
                        Log.w(TAG, "$logTitle: Failed to set characteristic value.")
                    } else {
                        state = State.SETTING_VALUE
                        @Suppress("DEPRECATION")
                        if (gatt!!.writeCharacteristic(characteristic)) return true
                        Log.w(TAG, "$logTitle: writeCharacteristic failed.")
                        state = State.CONNECTED
                    }
                }
            }
        }
        return false
    }

    /**
     * This is a one-shot guard covering connect and service discovery. When it expires, it forces
     * a disconnect from whatever state the client is in. It runs on the Timer's own thread, not
     * the Bluetooth callback thread, so it and the connection callbacks hold the client's lock,
     * and it does nothing once a callback has stopped it.
     */
    private fun startTimer() {
        Log.i(TAG, "$CTAG.startTimer: Starting GATT connection timer.")

        val timerTask = object : TimerTask() {
            override fun run() {
                Log.w(TAG, "$CTAG.timerTask: GATT connection timer expired.")
                synchronized(this@GattClient) {
                    if (gattTimer == null) return
                    stopTimer()
                    // Forced, so the disconnect goes through from CONNECTING or DISCOVERING, which
                    // the unforced check rejects; the DISCONNECTING branch then reports the end to
                    // the caller.
                    disconnect(true)
                }
            }
        }

        // A fresh Timer, with its own thread, per connection attempt; stopTimer() cancels it so
        // that thread can end.
        gattTimer = Timer()
        gattTimer!!.schedule(timerTask, GATT_CONNECTION_TIMEOUT_MS)
    }

    /**
     * Does nothing when no timer is armed, so callback branches can call it without checking
     * first. Timer.cancel() drops the pending task, and clearing gattTimer lets a task that is
     * already running see that it was stopped.
     */
    private fun stopTimer() {
        if (gattTimer != null) {
            Log.i(TAG, "$CTAG.stopTimer: Stopped GATT connection timer.")
            gattTimer?.cancel()
            gattTimer = null
        }
    }

    /**
     * Releases the client after a failed connect. A closed client gets no further callbacks.
     */
    private fun close() {
        // Unlike the full teardown paths, this leaves serviceSet and characteristicMap as they
        // are; connect() empties them before the next attempt.
        gatt?.close()
        gatt = null
        state = State.DISCONNECTED
    }

    //---------------------------------------------------------------------------------------------
    // Override Functions
    //---------------------------------------------------------------------------------------------
    @Synchronized
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        // Reacts by the state in which the event arrives, not by newState alone: the same
        // STATE_DISCONNECTED means a failed connect in CONNECTING, a finished request in
        // DISCONNECTING or RESETTING, and a fault in CONNECTED or while a value is pending.
        // @Synchronized makes this handler and the timer task take turns on the client's lock.
        super.onConnectionStateChange(gatt, status, newState)

        // Only GATT_SUCCESS gets a name; any other status is logged as its number.
        val statusText = if (status == BluetoothGatt.GATT_SUCCESS) {
            "GATT_SUCCESS"
        } else {
            "(unknown $status)"
        }

        // Readable form of newState, used only for the log line below.
        val newStateText = when (newState) {
            BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
            BluetoothProfile.STATE_CONNECTING   -> "STATE_CONNECTING"
            BluetoothProfile.STATE_CONNECTED    -> "STATE_CONNECTED"
            BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
            else                                -> "(unknown $newState)"
        }

        Log.i(TAG, "$CTAG.onConnectionStateChange ($state): $statusText $newStateText")

        // Errors are reported with the state in which the event arrived.
        val previousState = state
        when (previousState) {
            State.CONNECTING -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // The timer keeps running through this step, so it now guards discovery.
                        state = State.DISCOVERING
                        // If discovery cannot even start, the link is dropped; forced is needed
                        // because the plain disconnect() does not accept DISCOVERING.
                        if (!this.gatt!!.discoverServices()) {
                            stopTimer()
                            disconnect(true)
                        }
                    } else {
                        // The client is closed, so no later event reports the failure again.
                        stopTimer()
                        close()
                        callback?.onGattDisconnected()
                    }
                } else {
                    // A non-success status while connecting is treated like a connect that ended
                    // unconnected: no disconnect request is made, the connection object is closed
                    // and the caller gets onGattDisconnected().
                    stopTimer()
                    close()
                    callback?.onGattDisconnected()
                }
            }

            // Any connection event during discovery ends the guard. A drop, or any non-success
            // status, forces a disconnect whose completion lands in the DISCONNECTING branch; a
            // repeated STATE_CONNECTED with success leaves the state at DISCOVERING to wait for
            // onServicesDiscovered().
            State.DISCOVERING -> {
                stopTimer()
                if (!((status == BluetoothGatt.GATT_SUCCESS) &&
                    (newState == BluetoothProfile.STATE_CONNECTED))) {
                    disconnect(true)
                }
            }

            // The status is not checked here: any report of STATE_DISCONNECTED completes the
            // request, releasing the connection object and clearing both caches before the caller
            // is told.
            State.DISCONNECTING -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Disconnection completed as requested.
                    this.gatt?.close()
                    this.gatt = null
                    serviceSet.clear()
                    characteristicMap.clear()
                    state = State.DISCONNECTED
                    callback?.onGattDisconnected()
                } else {
                    // Any other newState while disconnecting, such as STATE_CONNECTED, is treated
                    // as a fault.
                    state = State.ERROR
                    callback?.onGattError(previousState, ErrorCode.UNEXPECTED_NEW_STATE,
                        "newState=$newState")
                }
            }

            // In these states any connection event is reported as UNEXPECTED_STATE, one that
            // carries GATT_SUCCESS included.
            State.DISCONNECTED,
            State.CONNECTED,
            State.GETTING_VALUE,
            State.SETTING_VALUE -> {
                // Connection is not supposed to be closed at these states unless an error
                // occurred in connection system.
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATE,
                    "status=$status, newState=$newState")
            }

            // Both outcomes release the connection object and clear the caches; only a clean
            // STATE_DISCONNECTED with GATT_SUCCESS calls onGattDisconnected(), while any other
            // report ends silently in DISCONNECTED.
            State.RESETTING -> {
                if ((status == BluetoothGatt.GATT_SUCCESS) &&
                    (newState == BluetoothProfile.STATE_DISCONNECTED)) {
                    // Disconnection completed.
                    this.gatt?.close()
                    this.gatt = null
                    serviceSet.clear()
                    characteristicMap.clear()
                    state = State.DISCONNECTED
                    callback?.onGattDisconnected()
                } else {
                    // Connection is in a bad shape. Can't do anything, maybe...
                    this.gatt?.close()
                    this.gatt = null
                    serviceSet.clear()
                    characteristicMap.clear()
                    state = State.DISCONNECTED
                }
            }

            // Events that arrive in ERROR are dropped; reset() is the way out.
            State.ERROR -> {
                // Leave this routine...
            }
        }
    }

    @Synchronized
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        // Discovery result, expected only in DISCOVERING. Success needs both a GATT_SUCCESS status
        // and every required characteristic; either failure forces a disconnect, so the caller
        // gets onGattDisconnected() instead of onGattConnected().
        super.onServicesDiscovered(gatt, status)
        Log.i(TAG, "$CTAG.onServicesDiscovered")
        val previousState = state
        when (previousState) {
            State.DISCOVERING -> {
                // Expected state. Will handle another state transition in triggered routine.
                stopTimer()
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The service list is read from the stored connection object, not from the
                    // gatt parameter.
                    if (setServices(this.gatt!!.services)) {
                        // Discovery is successfully completed.
                        state = State.CONNECTED
                        callback?.onGattConnected()
                    } else {
                        disconnect(true)
                    }
                } else {
                    disconnect(true)
                }
            }
            // In ERROR or RESETTING a late result is dropped without another error report.
            State.ERROR,
            State.RESETTING -> {
                // Leave this routine...
            }
            else -> {
                // Anywhere else, e.g. a second discovery result after CONNECTED, the result is
                // reported as a fault.
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATE,
                    "status=$status")
            }
        }
    }

    /**
     * Fills serviceSet and characteristicMap from a discovery result and returns true only when
     * all twelve required characteristics were seen inside the Device Information, Battery or
     * custom service. Characteristics of any other service are logged and never counted or cached.
     */
    private fun setServices(services: List<BluetoothGattService>): Boolean {
        // Construct MandatorySet to detect the discovery of all mandatory services and their
        // characteristics.
        val mandatorySet = mutableSetOf(
            MODEL_NUMBER_UUID,
            MANUFACTURER_NAME_UUID,
            HARDWARE_REVISION_UUID,
            SERIAL_NUMBER_UUID,
            FIRMWARE_REVISION_UUID,
            BATTERY_LEVEL_UUID,
            CHARGING_COLOR_UUID,
            MUTE_REMINDER_PROMPT_UUID,
            EQ_SETTINGS_UUID,
            MULTIPOINT_UUID,
            INTELLIGENT_MIC_UUID,
            AUTO_POWER_OFF_TIME_UUID
        )

        for (service in services) {
            when (service.uuid) {
                DEVICE_INFORMATION_SERVICE_UUID -> {
                    Log.i(TAG, "$CTAG.setServices: Discovered service UUID: Device Information Service")
                    serviceSet.add(service.uuid)
                    // The characteristic list and its items are handled as possibly null; a null
                    // list counts as empty.
                    for (characteristic in service.characteristics ?: emptyList()) {
                        // The UUID is crossed off before the when below, so it counts as seen
                        // whenever it appears under one of the three recognized services.
                        mandatorySet.remove(characteristic?.uuid)
                        when (characteristic?.uuid) {
                            MODEL_NUMBER_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Model Number String")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            MANUFACTURER_NAME_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Manufacturer Name String")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            HARDWARE_REVISION_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Hardware Revision String")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            SERIAL_NUMBER_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Serial Number String")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            FIRMWARE_REVISION_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Firmware Revision String")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            else -> {
                                Log.i(TAG, "$CTAG.setServices: Unknown characteristic UUID: ${characteristic.uuid}")
                            }
                        }
                    }
                }
                BATTERY_SERVICE_UUID -> {
                    Log.i(TAG, "$CTAG.setServices: Discovered service UUID: Battery Service")
                    serviceSet.add(service.uuid)
                    for (characteristic in service.characteristics ?: emptyList()) {
                        mandatorySet.remove(characteristic?.uuid)
                        when (characteristic?.uuid) {
                            BATTERY_LEVEL_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Battery Level")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            else -> {
                                Log.i(TAG, "$CTAG.setServices: Unknown characteristic UUID: ${characteristic.uuid}")
                            }
                        }
                    }
                }
                SHURI_CUSTOM_SERVICE_UUID -> {
                    Log.i(TAG, "$CTAG.setServices: Discovered service UUID: Shuri Custom Service")
                    serviceSet.add(service.uuid)
                    for (characteristic in service.characteristics ?: emptyList()) {
                        mandatorySet.remove(characteristic?.uuid)
                        when (characteristic?.uuid) {
                            CHARGING_COLOR_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Change indication color of charging")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            MUTE_REMINDER_PROMPT_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Enable/disable mute reminder prompt")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            EQ_SETTINGS_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Get or change EQ settings")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            MULTIPOINT_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Enable/disable multi-point function")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            INTELLIGENT_MIC_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Enable/disable intelligent mic function")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            AUTO_POWER_OFF_TIME_UUID -> {
                                Log.i(TAG, "$CTAG.setServices: Discovered characteristic UUID: Connected idle auto power off time")
                                characteristicMap[characteristic.uuid] = characteristic
                            }
                            else -> {
                                Log.i(TAG, "$CTAG.setServices: Unknown characteristic UUID: ${characteristic.uuid}")
                            }
                        }
                    }
                }
                else -> {
                    Log.i(TAG, "$CTAG.setServices: Unknown service UUID: ${service.uuid}")
                    for (characteristic in service.characteristics ?: emptyList()) {
                        Log.i(TAG, "$CTAG.setServices: Unknown characteristic UUID: ${characteristic?.uuid}")
                    }
                }
            }
        }

        // Example: a device without the Battery Service leaves BATTERY_LEVEL_UUID in the set, so
        // this returns false and onServicesDiscovered() forces a disconnect.
        return mandatorySet.isEmpty()
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int) {
        // This value-carrying overload and the older one below each act only on their own side of
        // API 33, so a read is handled once whichever of them the platform calls, and the super
        // call here cannot lead to a second run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.onCharacteristicRead(gatt, characteristic, value, status)
            Log.i(TAG, "$CTAG.onCharacteristicRead(SDK33): $characteristic $status")

            val previousState = state
            when (previousState) {
                State.GETTING_VALUE -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Expected state transition. Will handle another state transition at the end
                        // of called routine according to the requested characteristic.
                        when (characteristic.uuid) {
                            // The value passed in is used directly; each handler validates the
                            // bytes and sets the next state itself.
                            MODEL_NUMBER_UUID               -> onModelNumberRead(value)
                            MANUFACTURER_NAME_UUID          -> onManufacturerNameRead(value)
                            HARDWARE_REVISION_UUID          -> onHardwareRevisionRead(value)
                            SERIAL_NUMBER_UUID              -> onSerialNumberRead(value)
                            FIRMWARE_REVISION_UUID          -> onFirmwareRevisionRead(value)
                            BATTERY_LEVEL_UUID              -> onBatteryLevelRead(value)
                            CHARGING_COLOR_UUID             -> onChargingColorRead(value)
                            MUTE_REMINDER_PROMPT_UUID       -> onMuteReminderPromptRead(value)
                            EQ_SETTINGS_UUID                -> onEqSettingsRead(value)
                            MULTIPOINT_UUID                 -> onMultipointRead(value)
                            INTELLIGENT_MIC_UUID            -> onIntelligentMicRead(value)
                            AUTO_POWER_OFF_TIME_UUID        -> onAutoPowerOffTimeRead(value)
                            else -> {
                                // A read of a characteristic without a handler returns to
                                // CONNECTED with only a warning; the caller gets no callback for
                                // it.
                                Log.w(TAG, "$CTAG.onCharacteristicRead(SDK33): Unknown characteristic " +
                                        "UUID: ${characteristic.uuid}")
                                state = State.CONNECTED
                            }
                        }
                    } else {
                        // A failed read is not retried; the status number goes into the error
                        // detail.
                        state = State.ERROR
                        callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATUS, "status=$status")
                    }
                }
                else -> {
                    // A read result in any other state is reported as a fault.
                    state = State.ERROR
                    callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATE, "status=$status")
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        // Pre-API-33 path: the bytes are taken from the characteristic object, where the platform
        // stored the read value, and a null characteristic is reported as NO_CHARACTERISTIC.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            super.onCharacteristicRead(gatt, characteristic, status)
            Log.i(TAG, "$CTAG.onCharacteristicRead(SDK32): $characteristic $status")

            val previousState = state
            when (previousState) {
                State.GETTING_VALUE -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Expected state transition. Will handle another state transition at the end
                        // of called routine.
                        if (characteristic == null) {
                            state = State.ERROR
                            callback?.onGattError(previousState, ErrorCode.NO_CHARACTERISTIC, "")
                        } else {
                            when (characteristic.uuid) {
                                MODEL_NUMBER_UUID       -> onModelNumberRead(characteristic.value)
                                MANUFACTURER_NAME_UUID  -> onManufacturerNameRead(characteristic.value)
                                HARDWARE_REVISION_UUID  -> onHardwareRevisionRead(characteristic.value)
                                SERIAL_NUMBER_UUID      -> onSerialNumberRead(characteristic.value)
                                FIRMWARE_REVISION_UUID  -> onFirmwareRevisionRead(characteristic.value)
                                BATTERY_LEVEL_UUID      -> onBatteryLevelRead(characteristic.value)
                                CHARGING_COLOR_UUID     -> onChargingColorRead(characteristic.value)
                                MUTE_REMINDER_PROMPT_UUID -> onMuteReminderPromptRead(characteristic.value)
                                EQ_SETTINGS_UUID        -> onEqSettingsRead(characteristic.value)
                                MULTIPOINT_UUID         -> onMultipointRead(characteristic.value)
                                INTELLIGENT_MIC_UUID    -> onIntelligentMicRead(characteristic.value)
                                AUTO_POWER_OFF_TIME_UUID -> onAutoPowerOffTimeRead(characteristic.value)
                                else -> {
                                    Log.w(TAG, "$CTAG.onCharacteristicRead(SDK32): Unknown characteristic " +
                                            "UUID: ${characteristic.uuid}")
                                    state = State.CONNECTED
                                }
                            }
                        }
                    } else {
                        state = State.ERROR
                        callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATUS, "status=$status")
                    }
                }
                else -> {
                    state = State.ERROR
                    callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATE, "status=$status")
                }
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int) {
        // One overload serves every API level because a write result carries no value; only the
        // six writable characteristics have handlers, and each of them returns the state to
        // CONNECTED.
        super.onCharacteristicWrite(gatt, characteristic, status)
        Log.i(TAG, "$CTAG.onCharacteristicWrite: $characteristic $status")

        val previousState = state
        when (previousState) {
            State.SETTING_VALUE -> {
                // Expected state. Will handle another state transition at the end of called routine.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A null characteristic is reported as NO_CHARACTERISTIC, since its UUID is
                    // needed to pick the handler.
                    if (characteristic == null) {
                        state = State.ERROR
                        callback?.onGattError(previousState, ErrorCode.NO_CHARACTERISTIC, "")
                    } else {
                        when (characteristic.uuid) {
                            CHARGING_COLOR_UUID         -> onChargingColorWritten()
                            MUTE_REMINDER_PROMPT_UUID   -> onMuteReminderPromptWritten()
                            EQ_SETTINGS_UUID            -> onEqSettingsWritten()
                            MULTIPOINT_UUID             -> onMultipointWritten()
                            INTELLIGENT_MIC_UUID        -> onIntelligentMicWritten()
                            AUTO_POWER_OFF_TIME_UUID    -> onAutoPowerOffTimeWritten()
                            else -> {
                                // A write completion for any other UUID, e.g. a Device Information
                                // string, returns to CONNECTED with only a warning.
                                Log.w(TAG, "$CTAG.onCharacteristicWrite: Unknown characteristic " +
                                        "UUID: ${characteristic.uuid}")
                                state = State.CONNECTED
                            }
                        }
                    }
                } else {
                    // A non-success write status goes to ERROR with the status in the detail; no
                    // retry is made.
                    state = State.ERROR
                    callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATUS, "status=$status")
                }
            }
            else -> {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.UNEXPECTED_STATE, "status=$status")
            }
        }
    }

    /**
     * String handlers such as this one accept any non-empty value. previousState is taken first so
     * an error report names GETTING_VALUE rather than ERROR.
     */
    private fun onModelNumberRead(data: ByteArray) {
        val previousState = state
        if (data.size == 0) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "ModelNumber: Expected size is >=1 but ${data.size}.")
        } else {
            // Decoding with UTF-8 does not fail: invalid byte sequences become the replacement
            // character.
            val text = data.toString(Charsets.UTF_8)
            Log.i(TAG, "$CTAG.onModelNumberRead: $text")

            // The state is set back before the callback runs, so the caller may issue its next get
            // or set from inside the callback.
            state = State.CONNECTED
            callback?.onGattGetModelNumber(text)
        }
    }

    /**
     * Same rules as onModelNumberRead(): an empty value is INVALID_DATA_LENGTH, anything else is
     * decoded and passed on unchanged, trailing bytes included.
     */
    private fun onManufacturerNameRead(data: ByteArray) {
        val previousState = state
        if (data.size == 0) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "ManufacturerName: Expected size is >=1 but ${data.size}.")
        } else {
            val text = data.toString(Charsets.UTF_8)
            Log.i(TAG, "$CTAG.onManufacturerNameRead: $text")

            state = State.CONNECTED
            callback?.onGattGetManufacturerName(text)
        }
    }

    /**
     * Only the length is checked; the text is not matched against any format.
     */
    private fun onHardwareRevisionRead(data: ByteArray) {
        val previousState = state
        if (data.size == 0) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "HardwareRevision: Expected size is >=1 but ${data.size}.")
        } else {
            val text = data.toString(Charsets.UTF_8)
            Log.i(TAG, "$CTAG.onHardwareRevisionRead: $text")

            state = State.CONNECTED
            callback?.onGattGetHardwareRevision(text)
        }
    }

    /**
     * The serial number reaches the callback exactly as decoded, with no trimming.
     */
    private fun onSerialNumberRead(data: ByteArray) {
        val previousState = state
        if (data.size == 0) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "SerialNumber: Expected size is >=1 but ${data.size}.")
        } else {
            val text = data.toString(Charsets.UTF_8)
            Log.i(TAG, "$CTAG.onSerialNumberRead: $text")

            state = State.CONNECTED
            callback?.onGattGetSerialNumber(text)
        }
    }

    /**
     * As with the other string reads, one byte is enough; only zero bytes fail.
     */
    private fun onFirmwareRevisionRead(data: ByteArray) {
        val previousState = state
        if (data.size == 0) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "FirmwareRevision: Expected size is >=1 but ${data.size}.")
        } else {
            val text = data.toString(Charsets.UTF_8)
            Log.i(TAG, "$CTAG.onFirmwareRevisionRead: $text")

            state = State.CONNECTED
            callback?.onGattGetFirmwareRevision(text)
        }
    }

    /**
     * Exactly one byte, read as unsigned and limited to 0 to 100.
     */
    private fun onBatteryLevelRead(data: ByteArray) {
        val previousState = state
        if (data.size != 1) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "BatteryLevel: Expected size is 1 but ${data.size}.")
        } else {
            // The mask turns the signed byte into 0 to 255: a raw 0xFF byte is -1 as a Byte but
            // 255 here, which then fails the range check as INVALID_DATA.
            val batteryLevel = data[0].toInt() and 0xFF
            if (batteryLevel !in 0..100) {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.INVALID_DATA,
                    "BatteryLevel: Expected value range is 0-100 but $batteryLevel.")
            } else {
                Log.i(TAG, "$CTAG.onBatteryLevelRead: $batteryLevel")

                state = State.CONNECTED
                callback?.onGattGetBatteryLevel(batteryLevel)
            }
        }
    }

    /**
     * One unsigned byte, turned into a ChargingColor by fromInt(); a null result is INVALID_DATA
     * with the raw number in the detail.
     */
    private fun onChargingColorRead(data: ByteArray) {
        val previousState = state
        if (data.size != 1) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "BatteryLevel: Expected size is 1 but ${data.size}.")
        } else {
            val chargingColor = ChargingColor.fromInt(data[0].toInt() and 0xFF)
            if (chargingColor == null) {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.INVALID_DATA,
                    "ChargingColor: Expected value range is 0-5 but ${data[0].toInt() and 0xFF}.")
            } else {
                Log.i(TAG, "$CTAG.onChargingColorRead: $chargingColor")

                state = State.CONNECTED
                callback?.onGattGetChargingColor(chargingColor)
            }
        }
    }

    /**
     * Write completions carry no data; they only return to CONNECTED and notify the caller.
     */
    private fun onChargingColorWritten() {
        Log.i(TAG, "$CTAG.onChargingColorWritten")

        state = State.CONNECTED
        callback?.onGattSetChargingColor()
    }

    /**
     * Accepts exactly 0 or 1, so a raw 2 is INVALID_DATA rather than being read as true.
     */
    private fun onMuteReminderPromptRead(data: ByteArray) {
        val previousState = state
        if (data.size != 1) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "MuteReminderPrompt: Expected size is 1 but ${data.size}.")
        } else {
            val muteReminderPrompt = when(data[0].toInt() and 0xFF) {
                0 -> false
                1 -> true
                else -> null
            }
            if (muteReminderPrompt == null) {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.INVALID_DATA,
                    "MuteReminderPrompt: Expected value range is 0-1 but ${data[0].toInt() and 0xFF}.")
            } else {
                Log.i(TAG, "$CTAG.onMuteReminderPromptRead: $muteReminderPrompt")

                state = State.CONNECTED
                callback?.onGattGetMuteReminderPrompt(muteReminderPrompt)
            }
        }
    }

    /**
     * Confirms setMuteReminderPrompt() after a successful write status.
     */
    private fun onMuteReminderPromptWritten() {
        Log.i(TAG, "$CTAG.onMuteReminderPromptWritten")

        state = State.CONNECTED
        callback?.onGattSetMuteReminderPrompt()
    }

    /**
     * Needs exactly 15 bytes; EqInfo.parse() receives them with null as its first argument, and a
     * null result is INVALID_DATA.
     */
    private fun onEqSettingsRead(data: ByteArray) {
        val previousState = state
        if (data.size != 15) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "EqSettings: Expected size is 15 but ${data.size}.")
        } else {
            val eqSettings = EqInfo.parse(null, data)
            if (eqSettings == null) {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.INVALID_DATA,
                    "EqSettings: Failed to parse EqInfo.")
            } else {
                Log.i(TAG, "$CTAG.onEqSettingsRead: $eqSettings")

                state = State.CONNECTED
                callback?.onGattGetEqSettings(eqSettings)
            }
        }
    }

    /**
     * Completion for setEqParam(), which writes through this same characteristic.
     */
    private fun onEqSettingsWritten() {
        Log.i(TAG, "$CTAG.onEqSettingsWritten")

        state = State.CONNECTED
        callback?.onGattSetEqSettings()
    }

    /**
     * Same strict 0 or 1 decoding as the mute reminder prompt.
     */
    private fun onMultipointRead(data: ByteArray) {
        val previousState = state
        if (data.size != 1) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "Multipoint: Expected size is 1 but ${data.size}.")
        } else {
            val multipoint = when(data[0].toInt() and 0xFF) {
                0 -> false
                1 -> true
                else -> null
            }
            if (multipoint == null) {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.INVALID_DATA,
                    "Multipoint: Expected value range is 0-1 but ${data[0].toInt() and 0xFF}.")
            } else {
                Log.i(TAG, "$CTAG.onMultipointRead: $multipoint")

                state = State.CONNECTED
                callback?.onGattGetMultipoint(multipoint)
            }
        }
    }

    /**
     * Confirms setMultipoint() after a successful write status.
     */
    private fun onMultipointWritten() {
        Log.i(TAG, "$CTAG.onMultipointWritten")

        state = State.CONNECTED
        callback?.onGattSetMultipoint()
    }

    /**
     * One byte, 0 for false and 1 for true; any other value is INVALID_DATA.
     */
    private fun onIntelligentMicRead(data: ByteArray) {
        val previousState = state
        if (data.size != 1) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "IntelligentMic: Expected size is 1 but ${data.size}.")
        } else {
            val intelligentMic = when(data[0].toInt() and 0xFF) {
                0 -> false
                1 -> true
                else -> null
            }
            if (intelligentMic == null) {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.INVALID_DATA,
                    "IntelligentMic: Expected value range is 0-1 but ${data[0].toInt() and 0xFF}.")
            } else {
                Log.i(TAG, "$CTAG.onIntelligentMicRead: $intelligentMic")

                state = State.CONNECTED
                callback?.onGattGetIntelligentMic(intelligentMic)
            }
        }
    }

    /**
     * Confirms setIntelligentMic() after a successful write status.
     */
    private fun onIntelligentMicWritten() {
        Log.i(TAG, "$CTAG.onIntelligentMicWritten")

        state = State.CONNECTED
        callback?.onGattSetIntelligentMic()
    }

    /**
     * Maps the raw byte onto AutoPowerOffTime by position, so 0 is MIN5, 3 is MIN60 and 4 is NONE;
     * a 5 or above is INVALID_DATA.
     */
    private fun onAutoPowerOffTimeRead(data: ByteArray) {
        val previousState = state
        if (data.size != 1) {
            state = State.ERROR
            callback?.onGattError(previousState, ErrorCode.INVALID_DATA_LENGTH,
                "AutoPowerOffTime: Expected size is 1 but ${data.size}.")
        } else {
            val autoPowerOffTime = when(data[0].toInt() and 0xFF) {
                0   -> AutoPowerOffTime.MIN5
                1   -> AutoPowerOffTime.MIN10
                2   -> AutoPowerOffTime.MIN30
                3   -> AutoPowerOffTime.MIN60
                4   -> AutoPowerOffTime.NONE
                else    -> null
            }
            if (autoPowerOffTime == null) {
                state = State.ERROR
                callback?.onGattError(previousState, ErrorCode.INVALID_DATA,
                    "AutoPowerOffTime: Expected value range is 0-4 but ${data[0].toInt() and 0xFF}.")
            } else {
                Log.i(TAG, "$CTAG.onAutoPowerOffTimerRead: $autoPowerOffTime")

                state = State.CONNECTED
                callback?.onGattGetAutoPowerOffTime(autoPowerOffTime)
            }
        }
    }

    /**
     * Confirms setAutoPowerOffTime() after a successful write status.
     */
    private fun onAutoPowerOffTimeWritten() {
        Log.i(TAG, "$CTAG.onAutoPowerOffTimeWritten")

        state = State.CONNECTED
        callback?.onGattSetAutoPowerOffTime()
    }

    /**
     * Notifications are only logged; nothing here touches the state or the caller's callback.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        super.onCharacteristicChanged(gatt, characteristic, value)
        Log.d(TAG, "$CTAG.onCharacteristicChanged")
    }

    /**
     * Descriptor reads are logged only; this class issues none itself.
     */
    override fun onDescriptorRead(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
        value: ByteArray
    ) {
        super.onDescriptorRead(gatt, descriptor, status, value)
        Log.d(TAG, "$CTAG.onDescriptorRead")
    }

    /**
     * Descriptor writes are logged only; this class writes no descriptors itself.
     */
    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        Log.d(TAG, "$CTAG.onDescriptorWrite")
    }

    /**
     * MTU changes are logged and not stored.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        Log.d(TAG, "$CTAG.onMtuChanged")
    }

    /**
     * PHY reports are logged only and do not affect the state.
     */
    override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyRead(gatt, txPhy, rxPhy, status)
        Log.d(TAG, "$CTAG.onPhyRead")
    }

    /**
     * PHY updates are logged only and do not affect the state.
     */
    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        Log.d(TAG, "$CTAG.onPhyUpdate")
    }

    /**
     * RSSI results are logged only; this class requests none itself.
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        Log.d(TAG, "$CTAG.onReadRemoteRssi")
    }

    /**
     * This class starts no reliable write, so this is logged only.
     */
    override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
        super.onReliableWriteCompleted(gatt, status)
        Log.d(TAG, "$CTAG.onReliableWriteCompleted")
    }

    /**
     * Only logs; characteristicMap keeps the characteristics from the last discovery.
     */
    override fun onServiceChanged(gatt: BluetoothGatt) {
        super.onServiceChanged(gatt)
        Log.d(TAG, "$CTAG.onServiceChanged")
    }
}
