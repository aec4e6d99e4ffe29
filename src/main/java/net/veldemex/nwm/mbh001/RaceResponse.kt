/*
 * Decodes byte-array replies to RACE custom commands, delivered as SDK messages, into typed
 * RaceResponse values. The companion's parse checks the message id, the two header bytes and the
 * declared length, reads a little-endian opcode, and hands the rest of the frame to one private
 * parser per opcode. Each parser builds a RaceResponse from a Type, a status code and, on success,
 * a decoded argument. The constructor copies that argument into the one property that matches the
 * Type, and only when the code is 0. Callers get null when the frame itself is unusable, and a
 * response with code 99 when the frame is sound but its body is not.
 */
package net.veldemex.nwm.mbh001

import android.util.Log
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import java.nio.charset.StandardCharsets

// Either:
// - A response to a RACE custom command.
//
// Error handling:
// - `code` will be 99 on data parsing error (see RaceResponse.parse).
// - `code` for `Type.xxx`:
//    0: Success.
//   ff: Error.
class RaceResponse(val type: Type, val code: Int, arg: Any? = null) {
    /**
     * One entry per opcode handled in parse; Get entries can carry a decoded value, while Set
     * entries only report a status code.
     */
    enum class Type {
        GetBatteryLevel,
        /**
         * Opcodes: GetBatteryLevel is 0x0073 and GetFirmwareRevision is 0x0005 in parse's
         * dispatch.
         */
        GetFirmwareRevision,

        GetChargingColor,
        SetChargingColor,

        GetMuteReminderPrompt,
        SetMuteReminderPrompt,

        GetMultipoint,
        SetMultipoint,

        GetIntelligentMic,
        SetIntelligentMic,

        GetAutoPowerOffTime,
        SetAutoPowerOffTime,

        GetEqInfo,
        SetEqParam,

        GetSerialNumber,
        SetSerialNumber,

        GetDeviceColor,
        SetDeviceColor
    }

    // Args
    val batteryLevel: Int? = if (type == Type.GetBatteryLevel && code == 0) {
        // The throw fires only when code is 0 and arg has the wrong class; parseGetBatteryLevel
        // always passes an Int here, so a throw means the response was built directly with a
        // mismatched argument.
        if (arg !is Int) throw IllegalArgumentException("RaceResponse.GetBatteryLevel requires an Int argument.")
        arg
    } else {
        // Any non-zero code, such as 99 from a body parse error or 255 from a device error, leaves
        // this null even if an argument was supplied.
        null
    }

    /**
     * Holds the three revision bytes packed into the upper 24 bits, as built by
     * parseGetFirmwareRevision.
     */
    val firmwareRevision: Int? = if (type == Type.GetFirmwareRevision && code == 0) {
        if (arg !is Int) throw IllegalArgumentException("RaceResponse.GetFirmwareRevision requires an Int argument.")
        arg
    } else {
        null
    }

    /**
     * Set only from ChargingColor.fromInt with a raw value of 0 to 5, the range
     * parseGetChargingColor lets through.
     */
    val chargingColor: ChargingColor? = if (type == Type.GetChargingColor && code == 0) {
        if (arg !is ChargingColor) throw IllegalArgumentException("RaceResponse.GetChargingColor requires a ChargingColor argument.")
        arg
    } else {
        null
    }

    /**
     * True only when the device sent 0x01; 0x00 gives false, and other bytes never reach the
     * constructor with code 0.
     */
    val muteReminderPrompt: Boolean? = if (type == Type.GetMuteReminderPrompt && code == 0) {
        if (arg !is Boolean) throw IllegalArgumentException("RaceResponse.GetMuteReminderPrompt requires a Boolean argument.")
        arg
    } else {
        null
    }

    val multipoint: Boolean? = if (type == Type.GetMultipoint && code == 0) {
        if (arg !is Boolean) throw IllegalArgumentException("RaceResponse.GetMultipoint requires a Boolean argument.")
        arg
    } else {
        null
    }

    val intelligentMic: Boolean? = if (type == Type.GetIntelligentMic && code == 0) {
        if (arg !is Boolean) throw IllegalArgumentException("RaceResponse.GetIntelligentMic requires a Boolean argument.")
        arg
    } else {
        null
    }

    /**
     * Built from a raw byte of 0 to 4 by AutoPowerOffTime.fromInt.
     */
    val autoPowerOffTime: AutoPowerOffTime? = if (type == Type.GetAutoPowerOffTime && code == 0) {
        if (arg !is AutoPowerOffTime) throw IllegalArgumentException("RaceResponse.GetAutoPowerOffTime requires a AutoPowerOffTime argument.")
        arg
    } else {
        null
    }

    /**
     * Comes from EqInfo.parse over the 15 bytes that follow the status byte.
     */
    val eqInfo: EqInfo? = if (type == Type.GetEqInfo && code == 0) {
        if (arg !is EqInfo) throw IllegalArgumentException("RaceResponse.GetEqInfo requires an EqInfo argument.")
        arg
    } else {
        null
    }

    /**
     * May be an empty string when the device sent only the 0x00 status byte.
     */
    val serialNumber: String? = if (type == Type.GetSerialNumber && code == 0) {
        if (arg !is String) throw IllegalArgumentException("RaceResponse.GetSerialNumber requires a String argument.")
        arg
    } else {
        null
    }

    /**
     * Either 0 or 1, the only values parseGetDeviceColor accepts.
     */
    val deviceColor: Int? = if (type == Type.GetDeviceColor && code == 0) {
        if (arg !is Int) throw IllegalArgumentException("RaceResponse.GetDeviceColor requires an Int argument.")
        arg
    } else {
        null
    }

    /**
     * The battery and firmware cases print only the code, not the decoded value; the other Get
     * cases print their property, which shows "null" whenever code is not 0.
     */
    override fun toString(): String {
        return when (type) {
            Type.GetBatteryLevel -> "<RaceResponse.GetBatteryLevel($code)>"
            Type.GetFirmwareRevision -> "<RaceResponse.GetFirmwareRevision($code)>"

            Type.GetChargingColor -> "<RaceResponse.GetChargingColor($code):$chargingColor>"
            Type.SetChargingColor -> "<RaceResponse.SetChargingColor($code)>"

            Type.GetMuteReminderPrompt -> "<RaceResponse.GetMuteReminderPrompt($code):$muteReminderPrompt>"
            Type.SetMuteReminderPrompt -> "<RaceResponse.SetMuteReminderPrompt($code)>"

            Type.GetMultipoint -> "<RaceResponse.GetMultipoint($code):$multipoint>"
            Type.SetMultipoint -> "<RaceResponse.SetMultipoint($code)>"

            Type.GetIntelligentMic -> "<RaceResponse.GetIntelligentMic($code):$intelligentMic>"
            Type.SetIntelligentMic -> "<RaceResponse.SetIntelligentMic($code)>"

            Type.GetAutoPowerOffTime -> "<RaceResponse.GetAutoPowerOffTime($code):$autoPowerOffTime>"
            Type.SetAutoPowerOffTime -> "<RaceResponse.SetAutoPowerOffTime($code)>"

            Type.GetEqInfo -> "<RaceResponse.GetEqInfo($code):$eqInfo>"
            Type.SetEqParam -> "<RaceResponse.SetEqParam($code)>"

            Type.GetSerialNumber -> "<RaceResponse.GetSerialNumber($code):$serialNumber>"
            Type.SetSerialNumber -> "<RaceResponse.SetSerialNumber($code)>"

            Type.GetDeviceColor -> "<RaceResponse.GetDeviceColor($code):$deviceColor>"
            Type.SetDeviceColor -> "<RaceResponse.SetDeviceColor($code)>"
        }
    }

    /**
     * parse is the only public entry point; every private parser receives the body after the 6
     * bytes of header, length and opcode, never returns null, and reports a malformed body as code
     * 99.
     */
    companion object {
        private const val CTAG = "RaceResponse"

        // Data format:
        // - Response: 0x05 0x5b [length: 2 bytes] [op: 2 bytes] [body]
        // - Length: [op: 2 bytes] + [body]
        fun parse(message: LorvevelBaseMsg): RaceResponse? {
            // Message
            if (message.msgID != LorvevelMessageID.SEND_CUSTOM_CMD) {
                // Any other message id is not a RACE reply; returning null instead of a response
                // tells the caller that no Type could be chosen.
                Log.w("nwm", "RaceResponse.parse: Message ID is not SEND_CUSTOM_CMD: ${message.msgID}")
                return null
            }

            // msgContent has no fixed type, so it is checked before the cast that follows.
            if (message.msgContent !is ByteArray) {
                Log.w("nwm", "RaceResponse.parse: Message content is not ByteArray: ${message.msgContent}")
                return null
            }
            val data = message.msgContent as ByteArray

            // Four bytes cover the header and the length field; the two opcode bytes are
            // guaranteed later by the length checks.
            if (data.size < 4) {
                Log.w("nwm", "RaceResponse.parse: Message content is less than 4 bytes: ${data.size}")
                return null
            }

            // Converting to UByte keeps the comparison independent of Byte's sign.
            val h0 = data[0].toUByte()
            val h1 = data[1].toUByte()
            if (h0 != 0x05u.toUByte() || h1 != 0x5bu.toUByte()) {
                Log.w("nwm", "RaceResponse.parse: Message content header is invalid: ${data[0].toInt()}, ${data[1].toInt()}")
                return null
            }

            // The length is little-endian: bytes 0x03 0x00 give 3, meaning 2 opcode bytes plus 1
            // body byte.
            val l0 = data[2].toUByte()
            val l1 = data[3].toUByte()
            val length = l0.toInt() or (l1.toInt() shl 8)
            // A length of at least 2, together with the exact size check below, guarantees that
            // data[4] and data[5] exist.
            if (length < 2) {
                Log.w("nwm", "RaceResponse.parse: Message body length is less than 2 bytes: $length")
                return null
            }
            // The array must be exactly the 4 header bytes plus length; with length 3 it must hold
            // 7 bytes, and any extra or missing bytes reject the frame.
            if (data.size != length + 4) {
                Log.w("nwm", "RaceResponse.parse: Message body length is invalid: $length vs ${length + 4}")
                return null
            }

            // Type
            val t0 = data[4].toUByte()
            val t1 = data[5].toUByte()
            // The opcode is also little-endian: bytes 0x84 0x00 give 0x0084, which goes to
            // parseGetEqInfo.
            val type = t0.toInt() or (t1.toInt() shl 8)

            // Body
            val body = data.drop(6).toByteArray()
            // The body can be empty when length is 2; each parser checks its own size before
            // indexing.
            return when (type) {
                0x0005 -> parseGetFirmwareRevision(body)

                0x0010 -> parseSetSerialNumber(body)
                0x0011 -> parseGetSerialNumber(body)
                0x0037 -> parseSetDeviceColor(body)
                0x0038 -> parseGetDeviceColor(body)

                0x0073 -> parseGetBatteryLevel(body)

                0x0080 -> parseGetChargingColor(body)
                0x0081 -> parseSetChargingColor(body)
                0x0082 -> parseGetMuteReminderPrompt(body)
                0x0083 -> parseSetMuteReminderPrompt(body)
                0x0084 -> parseGetEqInfo(body)
                0x0085 -> parseSetEqParam(body)
                0x0088 -> parseGetMultipoint(body)
                0x0089 -> parseSetMultipoint(body)
                0x008a -> parseGetIntelligentMic(body)
                0x008b -> parseSetIntelligentMic(body)
                0x008c -> parseGetAutoPowerOffTime(body)
                0x008d -> parseSetAutoPowerOffTime(body)

                else -> {
                    // An unknown opcode has no matching Type, so null is returned rather than a
                    // code-99 response.
                    Log.w("nwm", "RaceResponse.parse: Unknown data type: $type")
                    null
                }
            }
        }

        /**
         * Battery level is a two-byte little-endian value: 0x4b 0x00 gives 75.
         */
        private fun parseGetBatteryLevel(data: ByteArray): RaceResponse {
            if (data.size != 2) {
                Log.w("nwm", "RaceResponse.parseGetBatteryLevel: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetBatteryLevel, 99)
            }

            val d0 = data[0].toUByte()
            val d1 = data[1].toUByte()
            return RaceResponse(Type.GetBatteryLevel, 0, d0.toInt() or (d1.toInt() shl 8))
        }

        /**
         * Packs three bytes into the upper 24 bits and leaves the low byte zero: 0x01 0x02 0x03
         * gives 0x01020300.
         */
        private fun parseGetFirmwareRevision(data: ByteArray): RaceResponse {
            if (data.size != 3) {
                Log.w("nwm", "RaceResponse.parseGetFirmwareRevision: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetFirmwareRevision, 99)
            }

            val d0 = data[0].toUByte().toInt()
            val d1 = data[1].toUByte().toInt()
            val d2 = data[2].toUByte().toInt()
            return RaceResponse(Type.GetFirmwareRevision, 0, (d0 shl 24) + (d1 shl 16) + (d2 shl 8))
        }

        private fun parseGetChargingColor(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseGetChargingColor: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetChargingColor, 99)
            }

            // Byte is signed, so < 0 rejects raw 0x80 to 0xff and > 5 rejects 6 to 127, leaving 0
            // to 5 for ChargingColor.fromInt.
            if (data[0] < 0 || data[0] > 5) {
                Log.w("nwm", "RaceResponse.parseGetChargingColor: Invalid value: ${data[0]}")
                return RaceResponse(Type.GetChargingColor, 99)
            }

            return RaceResponse(Type.GetChargingColor, 0, ChargingColor.fromInt(data[0].toUByte().toInt()))
        }

        /**
         * A Set reply is one status byte. 0x00 gives code 0, 0xff gives 255 through toUByte rather
         * than -1, and any other byte gives 99; the multipoint, mute-reminder, intelligent-mic,
         * power-off and EQ Set parsers follow the same pattern.
         */
        private fun parseSetChargingColor(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetChargingColor: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetChargingColor, 99)
            }

            if (data[0] != 0x00.toByte() && data[0] != 0xff.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetChargingColor: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetChargingColor, 99)
            }

            // No argument is passed, so every value property stays null for Set responses.
            return RaceResponse(Type.SetChargingColor, data[0].toUByte().toInt())
        }

        private fun parseGetMuteReminderPrompt(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseGetMuteReminderPrompt: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetMuteReminderPrompt, 99)
            }

            // Only 0 and 1 pass, because signed bytes above 0x7f are negative.
            if (data[0] < 0 || data[0] > 1) {
                Log.w("nwm", "RaceResponse.parseGetMuteReminderPrompt: Invalid value: ${data[0]}")
                return RaceResponse(Type.GetMuteReminderPrompt, 99)
            }

            return RaceResponse(Type.GetMuteReminderPrompt, 0, data[0] == 0x01.toByte())
        }

        private fun parseSetMuteReminderPrompt(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetMuteReminderPrompt: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetMuteReminderPrompt, 99)
            }

            if (data[0] != 0x00.toByte() && data[0] != 0xff.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetMuteReminderPrompt: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetMuteReminderPrompt, 99)
            }

            return RaceResponse(Type.SetMuteReminderPrompt, data[0].toUByte().toInt())
        }

        private fun parseGetMultipoint(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseGetMultipoint: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetMultipoint, 99)
            }

            // Same 0/1 rule as the mute reminder; only 0x01 becomes true.
            if (data[0] < 0 || data[0] > 1) {
                Log.w("nwm", "RaceResponse.parseGetMultipoint: Invalid value: ${data[0]}")
                return RaceResponse(Type.GetMultipoint, 99)
            }

            return RaceResponse(Type.GetMultipoint, 0, data[0] == 0x01.toByte())
        }

        private fun parseSetMultipoint(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetMultipoint: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetMultipoint, 99)
            }

            if (data[0] != 0x00.toByte() && data[0] != 0xff.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetMultipoint: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetMultipoint, 99)
            }

            return RaceResponse(Type.SetMultipoint, data[0].toUByte().toInt())
        }

        private fun parseGetIntelligentMic(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseGetIntelligentMic: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetIntelligentMic, 99)
            }

            // Same 0/1 rule; only 0x01 becomes true.
            if (data[0] < 0 || data[0] > 1) {
                Log.w("nwm", "RaceResponse.parseGetIntelligentMic: Invalid value: ${data[0]}")
                return RaceResponse(Type.GetIntelligentMic, 99)
            }

            return RaceResponse(Type.GetIntelligentMic, 0, data[0] == 0x01.toByte())
        }

        private fun parseSetIntelligentMic(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetIntelligentMic: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetIntelligentMic, 99)
            }

            if (data[0] != 0x00.toByte() && data[0] != 0xff.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetIntelligentMic: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetIntelligentMic, 99)
            }

            return RaceResponse(Type.SetIntelligentMic, data[0].toUByte().toInt())
        }

        private fun parseGetAutoPowerOffTime(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseGetAutoPowerOffTime: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetAutoPowerOffTime, 99)
            }

            // Raw values 0 to 4 pass; the signed comparison rejects everything else, including
            // 0x80 to 0xff.
            if (data[0] < 0 || data[0] > 4) {
                Log.w("nwm", "RaceResponse.parseGetAutoPowerOffTime: Invalid value: ${data[0]}")
                return RaceResponse(Type.GetAutoPowerOffTime, 99)
            }

            return RaceResponse(Type.GetAutoPowerOffTime, 0, AutoPowerOffTime.fromInt(data[0].toUByte().toInt()))
        }

        private fun parseSetAutoPowerOffTime(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetAutoPowerOffTime: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetAutoPowerOffTime, 99)
            }

            if (data[0] != 0x00.toByte() && data[0] != 0xff.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetAutoPowerOffTime: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetAutoPowerOffTime, 99)
            }

            return RaceResponse(Type.SetAutoPowerOffTime, data[0].toUByte().toInt())
        }

        // Data format (success): [status: 1 byte] [eq_info: 15 bytes]
        // - status 0x00: Success
        //        0xff: Error
        private fun parseGetEqInfo(data: ByteArray): RaceResponse {
            // Emptiness is checked first because the status byte is read next.
            if (data.isEmpty()) {
                Log.w("nwm", "RaceResponse.parseGetEqInfo: No body.")
                return RaceResponse(Type.GetEqInfo, 99)
            }

            if (data[0] != 0x00.toByte() && data[0] != 0xff.toByte()) {
                Log.w("nwm", "RaceResponse.parseGetEqInfo: Invalid status value: ${data[0]}")
                return RaceResponse(Type.GetEqInfo, 99)
            }

            // A 0xff status returns code 255 before any length check, so an error reply may be a
            // single byte.
            if (data[0] != 0x00.toByte()) {
                Log.w("nwm", "RaceResponse.parseGetEqInfo: Operation failed.")
                return RaceResponse(Type.GetEqInfo, data[0].toUByte().toInt())
            }

            // On success the body must be the status byte plus exactly 15 EQ bytes, which is 16
            // bytes.
            if (data.size != 16) {
                Log.w("nwm", "RaceResponse.parseGetEqInfo: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetEqInfo, 99)
            }

            // The status byte is dropped so EqInfo.parse sees only the 15-byte block; a null
            // result from it becomes code 99.
            val eqInfo = EqInfo.parse(null, data.drop(1).toByteArray())
            if (eqInfo == null) {
                Log.w("nwm", "RaceResponse.parseGetEqInfo: Failed to parse data as EqInfo.")
                return RaceResponse(Type.GetEqInfo, 99)
            }

            return RaceResponse(Type.GetEqInfo, 0, eqInfo)
        }

        /**
         * Uses the same one-byte status rule as the other Set parsers: 0x00 gives code 0, 0xff
         * gives 255, and anything else gives 99.
         */
        private fun parseSetEqParam(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetEqParam: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetEqParam, 99)
            }

            if (data[0] != 0x00.toByte() && data[0] != 0xff.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetEqParam: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetEqParam, 99)
            }

            return RaceResponse(Type.SetEqParam, data[0].toUByte().toInt())
        }

        private fun parseGetSerialNumber(data: ByteArray): RaceResponse {
            if (data.isEmpty()) {
                Log.w("nwm", "RaceResponse.parseGetSerialNumber: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetSerialNumber, 99)
            }

            // Only status 0x00 is accepted here; any other first byte, 0xff included, yields 99
            // rather than 255.
            if (data[0] != 0x00.toByte()) {
                Log.w("nwm", "RaceResponse.parseGetSerialNumber: Invalid value: ${data[0]}")
                return RaceResponse(Type.GetSerialNumber, 99)
            }

            // All remaining bytes are decoded as UTF-8 with no length limit; a body of just 0x00
            // gives "".
            return RaceResponse(Type.GetSerialNumber, 0, String(data.drop(1).toByteArray(), StandardCharsets.UTF_8))
        }

        private fun parseSetSerialNumber(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetSerialNumber: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetSerialNumber, 99)
            }

            // Unlike the other Set parsers, 0xff is reported as 99, so this response's code is
            // only ever 0 or 99.
            if (data[0] != 0x00.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetSerialNumber: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetSerialNumber, 99)
            }

            return RaceResponse(Type.SetSerialNumber, 0)
        }

        private fun parseGetDeviceColor(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseGetDeviceColor: Invalid body length: ${data.size}")
                return RaceResponse(Type.GetDeviceColor, 99)
            }

            // Only 0 and 1 pass, so toInt without toUByte gives the same value as the unsigned
            // form would.
            if (data[0] < 0 || data[0] > 1) {
                Log.w("nwm", "RaceResponse.parseGetDeviceColor: Invalid value: ${data[0]}")
                return RaceResponse(Type.GetDeviceColor, 99)
            }

            return RaceResponse(Type.GetDeviceColor, 0, data[0].toInt())
        }

        private fun parseSetDeviceColor(data: ByteArray): RaceResponse {
            if (data.size != 1) {
                Log.w("nwm", "RaceResponse.parseSetDeviceColor: Invalid body length: ${data.size}")
                return RaceResponse(Type.SetDeviceColor, 99)
            }

            // As with SetSerialNumber, only 0x00 is accepted, and any other status, including
            // 0xff, gives 99.
            if (data[0] != 0x00.toByte()) {
                Log.w("nwm", "RaceResponse.parseSetDeviceColor: Invalid value: ${data[0]}")
                return RaceResponse(Type.SetDeviceColor, 99)
            }

            return RaceResponse(Type.SetDeviceColor, 0)
        }
    }
}
