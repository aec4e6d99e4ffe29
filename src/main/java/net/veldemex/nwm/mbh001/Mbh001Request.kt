/*
 * Holds one request together with its checked argument. The constructor takes a single untyped arg
 * and stores it only in the field that matches the request type, leaving every other argument
 * field null. A wrong or missing argument for a Set type throws IllegalArgumentException during
 * construction, so a built request always holds a valid argument for its type. Get types ignore
 * arg entirely. toString renders the type, protocol and argument for logging.
 */
package net.veldemex.nwm.mbh001

class Mbh001Request {
    val type: Mbh001RequestType
    val protocol: Mbh001Protocol
    val chargingColor: ChargingColor?
    val muteReminderPrompt: Boolean?
    val multipoint: Boolean?
    val intelligentMic: Boolean?
    val autoPowerOffTime: AutoPowerOffTime?
    val deviceName: String?
    val eqIndex: Int?
    val eqParam: EqParam?
    val eqInfo: EqInfo?
    val serialNumber: String?
    val deviceColor: Int?

    constructor(
        type: Mbh001RequestType,
        arg: Any? = null,
        protocol: Mbh001Protocol = Mbh001Protocol.AUTO
    ) {
        // Each field below is worked out separately from the same arg, and only the field whose
        // type test matches this.type gets a value.
        this.type = type
        // protocol defaults to AUTO and is not checked against the type.
        this.protocol = protocol
        // For example, Mbh001Request(SetChargingColor, true) throws here, while
        // Mbh001Request(GetChargingColor, true) builds with chargingColor null.
        this.chargingColor = if (this.type == Mbh001RequestType.SetChargingColor) {
            // A null arg fails the is-check, so Set types never accept null.
            if (arg is ChargingColor) arg else throw IllegalArgumentException("SetChargingColor requires a ChargingColor argument.")
        } else {
            null
        }
        // Each of the three Boolean settings is tied to its own type, so a Boolean arg lands in at
        // most one of them.
        this.muteReminderPrompt = if (this.type == Mbh001RequestType.SetMuteReminderPrompt) {
            if (arg is Boolean) arg else throw IllegalArgumentException("SetMuteReminderPrompt requires a Boolean argument.")
        } else {
            null
        }
        this.multipoint = if (this.type == Mbh001RequestType.SetMultipoint) {
            if (arg is Boolean) arg else throw IllegalArgumentException("SetMultipoint requires a Boolean argument.")
        } else {
            null
        }
        this.intelligentMic = if (this.type == Mbh001RequestType.SetIntelligentMic) {
            if (arg is Boolean) arg else throw IllegalArgumentException("SetIntelligentMic requires a Boolean argument.")
        } else {
            null
        }
        this.autoPowerOffTime = if (this.type == Mbh001RequestType.SetAutoPowerOffTime) {
            if (arg is AutoPowerOffTime) arg else throw IllegalArgumentException("SetAutoPowerOffTime requires a AutoPowerOffTime argument.")
        } else {
            null
        }
        this.deviceName = if (this.type == Mbh001RequestType.SetDeviceName) {
            if (arg is String) arg else throw IllegalArgumentException("SetDeviceName requires a String argument.")
        } else {
            null
        }
        // SetEqParam accepts two forms. A Pair of index and EqParam sets one entry, while an
        // EqInfo sets them all. Together eqIndex, eqParam and eqInfo record which form was given.
        this.eqIndex = if (this.type == Mbh001RequestType.SetEqParam) {
            if (arg is Pair<*, *> && arg.first is Int) {
                val index = arg.first as Int
                // The range is 1..5 inclusive; Pair(0, p) or Pair(6, p) throws here, before
                // eqParam is checked.
                if (index !in 1..5) throw IllegalArgumentException("SetEqParam requires an Int argument of 1-5.")
                index
            }
            else if (arg is EqInfo) null
            else throw IllegalArgumentException("SetEqParam requires a Pair<Int,EqParam> or an EqInfo argument.")
        } else {
            null
        }
        this.eqParam = if (this.type == Mbh001RequestType.SetEqParam) {
            // Pair(3, x), where x is not an EqParam, passes the index check above but throws here.
            if (arg is Pair<*, *> && arg.second is EqParam) arg.second as EqParam
            else if (arg is EqInfo) null
            else throw IllegalArgumentException("SetEqParam requires a Pair<Int,EqParam> or an EqInfo argument.")
        } else {
            null
        }
        this.eqInfo = if (this.type == Mbh001RequestType.SetEqParam) {
            // No throw is needed here, because the two checks above have already rejected any arg
            // that is neither form.
            if (arg is EqInfo) arg else null
        } else {
            null
        }
        this.serialNumber = if (this.type == Mbh001RequestType.SetSerialNumber) {
            if (arg is String) arg else throw IllegalArgumentException("SetSerialNumber requires a String argument.")
        } else {
            null
        }
        this.deviceColor = if (this.type == Mbh001RequestType.SetDeviceColor) {
            // This check must come first: it smart-casts arg to Int so the range check can compare
            // it.
            if (arg !is Int) throw IllegalArgumentException("SetDeviceColor requires an Int argument.")
            // Only 0 and 1 are accepted.
            if (arg !in 0..1) throw IllegalArgumentException("SetDeviceColor requires an Int argument of 0-1.")
            arg
        } else {
            null
        }
    }

    /**
     * The when covers every Mbh001RequestType, so adding a request type needs a new branch here.
     */
    override fun toString(): String {
        return when (this.type) {
            Mbh001RequestType.GetBatteryLevel -> "<Mbh001Request.GetBatteryLevel(${this.protocol})>"
            Mbh001RequestType.GetModelNumber -> "<Mbh001Request.GetModelNumber(${this.protocol})>"
            Mbh001RequestType.GetManufacturerName -> "<Mbh001Request.GetManufacturerName(${this.protocol})>"
            Mbh001RequestType.GetHardwareRevision -> "<Mbh001Request.GetHardwareRevision(${this.protocol})>"
            Mbh001RequestType.GetSerialNumber -> "<Mbh001Request.GetSerialNumber(${this.protocol})>"
            Mbh001RequestType.GetFirmwareRevision -> "<Mbh001Request.GetFirmwareRevision(${this.protocol})>"
            Mbh001RequestType.GetChargingColor -> "<Mbh001Request.GetChargingColor(${this.protocol})>"
            Mbh001RequestType.SetChargingColor -> "<Mbh001Request.SetChargingColor(${this.protocol}):${this.chargingColor}>"
            Mbh001RequestType.GetMuteReminderPrompt -> "<Mbh001Request.GetMuteReminderPrompt(${this.protocol})>"
            Mbh001RequestType.SetMuteReminderPrompt -> "<Mbh001Request.SetMuteReminderPrompt(${this.protocol}):${this.muteReminderPrompt}>"
            Mbh001RequestType.GetMultipoint -> "Mbh001Request.GetMultipoint(${this.protocol})>"
            Mbh001RequestType.SetMultipoint -> "Mbh001Request.SetMultipoint(${this.protocol}):${this.multipoint}>"
            Mbh001RequestType.GetIntelligentMic -> "Mbh001Request.GetIntelligentMic(${this.protocol})>"
            Mbh001RequestType.SetIntelligentMic -> "Mbh001Request.SetIntelligentMic(${this.protocol}):${this.intelligentMic}>"
            Mbh001RequestType.GetAutoPowerOffTime -> "Mbh001Request.GetAutoPowerOffTime(${this.protocol})>"
            Mbh001RequestType.SetAutoPowerOffTime -> "Mbh001Request.SetAutoPowerOffTime(${this.protocol}):${this.autoPowerOffTime}>"
            Mbh001RequestType.GetDeviceInfo -> "<Mbh001Request.GetDeviceInfo(${this.protocol})>"
            Mbh001RequestType.SetDeviceName -> "<Mbh001Request.SetDeviceName(${this.protocol}):${this.deviceName}>"
            Mbh001RequestType.GetEqInfo -> "<Mbh001Request.GetEqInfo(${this.protocol})>"
            // The Pair form prints as [index]param and the EqInfo form prints as the whole table.
            Mbh001RequestType.SetEqParam -> if (this.eqIndex != null && this.eqParam != null) "<Mbh001Request.SetEqParam(${this.protocol}):[${this.eqIndex}]${this.eqParam}>" else if (this.eqInfo != null) "<Mbh001Request.SetEqParam(${this.protocol}):${this.eqInfo}>" else "<Mbh001Request.SetEqParam(${this.protocol}):(invalid)>"
            Mbh001RequestType.SetSerialNumber -> "<Mbh001Request.SetSerialNumber(${this.protocol}):${this.serialNumber}>"
            Mbh001RequestType.GetDeviceColor -> "<Mbh001Request.GetDeviceColor(${this.protocol})>"
            Mbh001RequestType.SetDeviceColor -> "<Mbh001Request.SetDeviceColor(${this.protocol}):${this.deviceColor}>"
        }
    }
}
