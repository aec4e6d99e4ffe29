/*
 * Builds the byte commands sent to a device to read and change its settings. A RaceRequest is
 * created with one Type and, for Set types, an argument; init checks that argument and stores it
 * in the field that matches the type. toCommand then turns the request into LorvevelCmdSettings,
 * taking the command bytes from makeCommandByteArray and setting respType for every type. The
 * fields are fixed at construction, so a request can be converted any number of times, and
 * toString gives a readable label for logs.
 */
package net.veldemex.nwm.mbh001

import com.lorvevel.sdk.api.message.LorvevelCmdSettings

/**
 * The arg parameter is not stored. Only its checked value is kept, in one of the private fields
 * below, and any argument passed with a Get type is ignored.
 */
class RaceRequest
constructor(val type: Type, arg: Any? = null) {

    // Get types need no argument. Each Set type needs the argument type named in its init check,
    // or construction throws IllegalArgumentException.
    enum class Type {
        GetBatteryLevel,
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
        SetDeviceColor,
    }

    // For a given request, at most one of these fields is non-null, except for SetEqParam, which
    // fills both eqIndex and eqParam. toCommand unwraps them with !!, relying on init having set
    // the field its type needs.
    private val chargingColor: ChargingColor?
    private val muteReminderPrompt: Boolean?
    private val multipoint: Boolean?
    private val intelligentMic: Boolean?
    private val autoPowerOffTime: AutoPowerOffTime?
    private val eqIndex: Int?
    private val eqParam: EqParam?
    private val serialNumber: String?
    private val deviceColor: Int?

    init {
        // Guard against incorrect argument
        chargingColor = if (type == Type.SetChargingColor) {
            // Throwing here stops construction, so a Set request cannot be built with a null or
            // wrong-typed argument.
            if (arg !is ChargingColor) {
                throw IllegalArgumentException("RaceRequest.SetChargingColor requires a ChargingColor argument.")
            }
            arg
        } else null
        muteReminderPrompt = if (type == Type.SetMuteReminderPrompt) {
            if (arg !is Boolean) {
                throw IllegalArgumentException("RaceRequest.SetMuteReminderPrompt requires a Boolean argument.")
            }
            arg
        } else null
        multipoint = if (type == Type.SetMultipoint) {
            if (arg !is Boolean) {
                throw IllegalArgumentException("RaceRequest.SetMultipoint requires a Boolean argument.")
            }
            arg
        } else null
        intelligentMic = if (type == Type.SetIntelligentMic) {
            if (arg !is Boolean)
                throw IllegalArgumentException("RaceRequest.SetIntelligentMic requires a Boolean argument.")
            arg
        } else null
        autoPowerOffTime = if (type == Type.SetAutoPowerOffTime) {
            if (arg !is AutoPowerOffTime) {
                throw IllegalArgumentException("RaceRequest.SetAutoPowerOffTime requires a AutoPowerOffTime argument.")
            }
            arg
        } else null
        // A SetEqParam argument is a Pair of an Int index and an EqParam. The index is checked
        // here and the EqParam separately below, so a Pair with a non-Int first element fails here
        // before its second element is examined.
        eqIndex = if (type == Type.SetEqParam) {
            if (arg !is Pair<*, *> || arg.first !is Int) {
                throw IllegalArgumentException("RaceRequest.SetEqParam requires a Pair<Int,EqParam> argument.")
            }
            // Only indexes 1 to 5 pass. toCommand adds 0xf0 to them, so they are sent as bytes
            // 0xf1 through 0xf5.
            if (arg.first as Int !in 1..5) {
                throw IllegalArgumentException("RaceRequest.SetEqParam requires an Int argument of 1-5.")
            }
            arg.first as Int
        } else null
        eqParam = if (type == Type.SetEqParam) {
            if (arg !is Pair<*, *> || arg.second !is EqParam) {
                throw IllegalArgumentException("RaceRequest.SetEqParam requires a Pair<Int,EqParam> argument.")
            }
            arg.second as EqParam
        } else null
        serialNumber = if (type == Type.SetSerialNumber) {
            if (arg !is String) {
                throw IllegalArgumentException("RaceRequest.SetSerialNumber requires a String argument.")
            }
            arg
        } else null
        deviceColor = if (type == Type.SetDeviceColor) {
            if (arg !is Int) {
                throw IllegalArgumentException("RaceRequest.SetDeviceColor requires an Int argument.")
            }
            arg
        } else null
    }

    // Each branch picks a data type code and payload for makeCommandByteArray and sets respType.
    // The when covers every Type, so every request yields a command. All Get types except
    // GetBatteryLevel send a single zero byte as payload.
    fun toCommand() = LorvevelCmdSettings().apply {
        when (type) {
            Type.GetBatteryLevel -> {
                // There is no payload here, so the length field is 2 and the command is six bytes:
                // 5, 0x5a, 2, 0, 0x73, 0.
                command = makeCommandByteArray(0x73)
                respType = 0x5b
            }
            Type.GetFirmwareRevision -> {
                command = makeCommandByteArray(0x05, byteArrayOf(0))
                respType = 0x5b
            }
            Type.GetChargingColor -> {
                command = makeCommandByteArray(0x80, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetChargingColor -> {
                command = makeCommandByteArray(0x81, byteArrayOf(chargingColor!!.id.toByte()))
                respType = 0x5b
            }
            Type.GetMuteReminderPrompt -> {
                command = makeCommandByteArray(0x82, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetMuteReminderPrompt -> {
                command = makeCommandByteArray(0x83, byteArrayOf(if (muteReminderPrompt!!) 1 else 0))
                respType = 0x5b
            }
            Type.GetMultipoint -> {
                command = makeCommandByteArray(0x88, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetMultipoint -> {
                command = makeCommandByteArray(0x89, byteArrayOf(if (multipoint!!) 1 else 0))
                respType = 0x5b
            }
            Type.GetIntelligentMic -> {
                command = makeCommandByteArray(0x8a, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetIntelligentMic -> {
                command = makeCommandByteArray(0x8b, byteArrayOf(if (intelligentMic!!) 1 else 0))
                respType = 0x5b
            }
            Type.GetAutoPowerOffTime -> {
                command = makeCommandByteArray(0x8c, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetAutoPowerOffTime -> {
                command = makeCommandByteArray(0x8d, byteArrayOf(autoPowerOffTime!!.id.toByte()))
                respType = 0x5b
            }
            Type.GetEqInfo -> {
                command = makeCommandByteArray(0x84, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetEqParam -> {
                // The payload is four bytes: eqIndex plus 0xf0, then the EqParam frequency, gain
                // and Q indexes, each cut to its low 8 bits by toByte. For eqIndex 3, the first
                // byte is 0xf3, which toByte stores as the signed value -13 but which is sent as
                // the same bit pattern.
                command = makeCommandByteArray(0x85, byteArrayOf(((eqIndex!! + 0xf0).toByte()), eqParam!!.freqIndex.toByte(), eqParam.gainIndex.toByte(), eqParam.qIndex.toByte()))
                respType = 0x5b
            }
            Type.GetSerialNumber -> {
                command = makeCommandByteArray(0x11, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetSerialNumber -> {
                // String.toByteArray encodes in UTF-8, so the payload length is the byte count,
                // not the character count. A serial containing a non-ASCII character adds more
                // than one byte for it.
                command = makeCommandByteArray(0x10, serialNumber!!.toByteArray())
                respType = 0x5b
            }
            Type.GetDeviceColor -> {
                command = makeCommandByteArray(0x38, byteArrayOf(0))
                respType = 0x5b
            }
            Type.SetDeviceColor -> {
                // Only the low 8 bits of deviceColor are sent; for example, 0x1ff becomes 0xff.
                command = makeCommandByteArray(0x37, byteArrayOf(deviceColor!!.toByte()))
                respType = 0x5b
            }
        }
    }

    // Lays out a frame as two fixed leading bytes, a 16-bit length, a 16-bit data type and the
    // payload, with both 16-bit values written low byte first.
    private fun makeCommandByteArray(dataType: Int, data: ByteArray? = null): ByteArray {
        val array = mutableListOf<Byte>()
        var dataSize = data?.size ?: 0
        // The length counts the payload plus the two data-type bytes, not the four bytes before
        // it, so a one-byte payload gives 3.
        dataSize += 2
        array.add(5)
        array.add(0x5a)
        // Masking with 0xff isolates each byte before toByte; a length of 0x0103 would be written
        // as 0x03 and then 0x01.
        array.add((dataSize and 0xff).toByte())
        array.add(((dataSize shr 8) and 0xff).toByte())
        // Every code toCommand passes is below 0x100, so the second data-type byte is 0 for all of
        // them.
        array.add((dataType and 0xff).toByte())
        array.add(((dataType shr 8) and 0xff).toByte())
        // A null payload adds nothing, which gives the six-byte frame GetBatteryLevel uses. For
        // GetFirmwareRevision, the whole result is 5, 0x5a, 3, 0, 5, 0, 0.
        if (data != null)
            array.addAll(data.toList())
        return array.toByteArray()
    }

    // Set types show their stored argument through its own toString, while Get types show only the
    // type name.
    override fun toString(): String {
        return when (type) {
            Type.GetBatteryLevel -> "<RaceRequest.GetBatteryLevel>"
            Type.GetFirmwareRevision -> "<RaceRequest.GetFirmwareRevision>"
            Type.GetChargingColor -> "<RaceRequest.GetChargingColor>"
            Type.SetChargingColor -> "<RaceRequest.SetChargingColor:" + chargingColor + ">"
            Type.GetMuteReminderPrompt -> "<RaceRequest.GetMuteReminderPrompt>"
            Type.SetMuteReminderPrompt -> "<RaceRequest.SetMuteReminderPrompt:" + muteReminderPrompt + ">"
            Type.GetMultipoint -> "<RaceRequest.GetMultipoint>"
            Type.SetMultipoint -> "<RaceRequest.SetMultipoint:" + multipoint + ">"
            Type.GetIntelligentMic -> "<RaceRequest.GetIntelligentMic>"
            Type.SetIntelligentMic -> "<RaceRequest.SetIntelligentMic:" + intelligentMic + ">"
            Type.GetAutoPowerOffTime -> "<RaceRequest.GetAutoPowerOffTime>"
            Type.SetAutoPowerOffTime -> "<RaceRequest.SetAutoPowerOffTime:" + autoPowerOffTime + ">"
            Type.GetEqInfo -> "<RaceRequest.GetEqInfo>"
            // The EQ index is printed in brackets before the EqParam's own text, as in [2]
            // followed by that object's string.
            Type.SetEqParam -> "<RaceRequest.SetEqParam:[" + eqIndex + "]" + eqParam + ">"
            Type.GetSerialNumber -> "<RaceRequest.GetSerialNumber>"
            Type.SetSerialNumber -> "<RaceRequest.SetSerialNumber:" + serialNumber + ">"
            Type.GetDeviceColor -> "<RaceRequest.GetDeviceColor>"
            Type.SetDeviceColor -> "<RaceRequest.SetDeviceColor:" + deviceColor + ">"
        }
    }

}
