/*
 * Wraps one device notification as an event type, a result code and an untyped argument, and turns
 * that argument into typed, nullable fields when the object is built. Each field is filled only
 * when type matches its event and code is 0; otherwise it stays null and the argument is never
 * examined. A wrongly typed argument for a matching event with code 0 makes construction throw
 * IllegalArgumentException from require, so a bad payload fails where the event is created rather
 * than where it is read. toString reads these fields back to render one line per event type.
 */
package net.veldemex.nwm.mbh001

/**
 * arg is not kept as a property, so after construction only the derived fields hold its value;
 * code defaults to 0, so events built without a code take the branches that read arg.
 */
class Mbh001Event(
    val type: Mbh001EventType,
    val code: Int = 0,
    arg: Any? = null
) {
    // Connected (and FirmwareUpdateSucceeded): bit 0 = GATT, bit 1 = RACE
    val gattConnected: Boolean? =
        when {
            // Connected and FirmwareUpdateSucceeded share one bit-packed Int: arg = 3 makes both
            // flags true, while arg = 2 gives gattConnected false and raceEnabled true.
            type == Mbh001EventType.Connected && code == 0 -> {
                require(arg is Int) { "Mbh001EventType.Connected requires an Int argument." }
                (arg and 0x01) != 0
            }
            type == Mbh001EventType.FirmwareUpdateSucceeded && code == 0 -> {
                require(arg is Int) { "Mbh001EventType.FirmwareUpdateSucceeded requires an Int argument." }
                (arg and 0x01) != 0
            }
            else -> null
        }
    /**
     * raceEnabled checks arg's type again on its own and ignores every bit but bit 1, so arg = 6
     * gives gattConnected false and raceEnabled true.
     */
    val raceEnabled: Boolean? =
        when {
            type == Mbh001EventType.Connected && code == 0 -> {
                require(arg is Int) { "Mbh001EventType.Connected requires an Int argument." }
                (arg and 0x02) != 0
            }
            type == Mbh001EventType.FirmwareUpdateSucceeded && code == 0 -> {
                require(arg is Int) { "Mbh001EventType.FirmwareUpdateSucceeded requires an Int argument." }
                (arg and 0x02) != 0
            }
            else -> null
        }

    // Values delivered by the "...Obtained" events
    val batteryLevel: Int? =
        if (type == Mbh001EventType.BatteryLevelObtained && code == 0) {
            require(arg is Int) { "Mbh001EventType.BatteryLevelObtained requires an Int argument." }
            // The Int is stored unchanged; toString prints it as two parts, arg shr 8 and arg and
            // 0xFF, so 0x0164 (356) shows as 1:100.
            arg
        } else null
    val modelNumber: String? =
        if (type == Mbh001EventType.ModelNumberObtained && code == 0) {
            // The is-check both validates arg and smart-casts it, so the property gets its
            // declared type without an explicit cast.
            require(arg is String) { "Mbh001EventType.ModelNumberObtained requires a String argument." }
            arg
        } else null
    val manufacturerName: String? =
        if (type == Mbh001EventType.ManufacturerNameObtained && code == 0) {
            require(arg is String) { "Mbh001EventType.ManufacturerNameObtained requires a String argument." }
            arg
        } else null
    val hardwareRevision: String? =
        if (type == Mbh001EventType.HardwareRevisionObtained && code == 0) {
            require(arg is String) { "Mbh001EventType.HardwareRevisionObtained requires a String argument." }
            arg
        } else null
    val serialNumber: String? =
        if (type == Mbh001EventType.SerialNumberObtained && code == 0) {
            require(arg is String) { "Mbh001EventType.SerialNumberObtained requires a String argument." }
            arg
        } else null
    val firmwareRevision: String? =
        if (type == Mbh001EventType.FirmwareRevisionObtained && code == 0) {
            require(arg is String) { "Mbh001EventType.FirmwareRevisionObtained requires a String argument." }
            arg
        } else null
    val chargingColor: ChargingColor? =
        if (type == Mbh001EventType.ChargingColorObtained && code == 0) {
            require(arg is ChargingColor) { "Mbh001EventType.ChargingColorObtained requires a ChargingColor argument." }
            arg
        } else null
    val muteReminderPrompt: Boolean? =
        if (type == Mbh001EventType.MuteReminderPromptObtained && code == 0) {
            require(arg is Boolean) { "Mbh001EventType.MuteReminderPromptObtained requires a Boolean argument." }
            arg
        } else null
    val multipoint: Boolean? =
        if (type == Mbh001EventType.MultipointObtained && code == 0) {
            require(arg is Boolean) { "Mbh001EventType.MultipointObtained requires a Boolean argument." }
            arg
        } else null
    val intelligentMic: Boolean? =
        if (type == Mbh001EventType.IntelligentMicObtained && code == 0) {
            require(arg is Boolean) { "Mbh001EventType.IntelligentMicObtained requires a Boolean argument." }
            arg
        } else null
    val autoPowerOffTime: AutoPowerOffTime? =
        if (type == Mbh001EventType.AutoPowerOffTimeObtained && code == 0) {
            require(arg is AutoPowerOffTime) { "Mbh001EventType.AutoPowerOffTimeObtained requires an AutoPowerOffTime argument." }
            arg
        } else null
    val deviceInfo: Mbh001DeviceInfo? =
        if (type == Mbh001EventType.DeviceInfoObtained && code == 0) {
            // A successful DeviceInfoObtained event whose payload is any other class throws here
            // instead of leaving deviceInfo null.
            require(arg is Mbh001DeviceInfo) { "Mbh001EventType.DeviceInfoObtained requires an Mbh001DeviceInfo argument." }
            arg
        } else null
    /**
     * deviceName comes from DeviceNameUpdated, not from an ...Obtained event; the name delivered
     * by DeviceInfoObtained stays inside deviceInfo.
     */
    val deviceName: String? =
        if (type == Mbh001EventType.DeviceNameUpdated && code == 0) {
            require(arg is String) { "Mbh001EventType.DeviceNameUpdated requires a String argument." }
            arg
        } else null
    val eqInfo: EqInfo? =
        if (type == Mbh001EventType.EqInfoObtained && code == 0) {
            require(arg is EqInfo) { "Mbh001EventType.EqInfoObtained requires an EqInfo argument." }
            arg
        } else null

    // FirmwareTransferProgress
    val firmwareTransferProgress: Int? =
        if (type == Mbh001EventType.FirmwareTransferProgress && code == 0) {
            // There is no range check, so whatever Int the sender passes is exposed and printed as
            // is.
            require(arg is Int) { "Mbh001EventType.FirmwareTransferProgress requires an Int argument." }
            arg
        } else null

    // DeviceColor
    val deviceColor: Int? =
        if (type == Mbh001EventType.DeviceColorObtained && code == 0) {
            // The color stays a raw Int, with no mapping to a named value.
            require(arg is Int) { "Mbh001EventType.DeviceColorObtained requires an Int argument." }
            arg
        } else null

    /**
     * The when has no else arm, so every Mbh001EventType value needs its own branch here for this
     * to compile. For types that carry a value, a non-zero code prints only the code, because the
     * matching field is null in that case.
     */
    override fun toString(): String {
        return when (type) {
            // With a non-zero code both flags are null, so a failed Connected event prints
            // GATT=null,RACE=null.
            Mbh001EventType.Connected ->
                "<Mbh001Event.Connected($code):GATT=$gattConnected,RACE=$raceEnabled>"
            Mbh001EventType.Disconnected ->
                "<Mbh001Event.Disconnected($code)>"
            Mbh001EventType.DisconnectedForcibly ->
                "<Mbh001Event.DisconnectedForcibly($code)>"
            // Values delivered by the "...Obtained" events
            Mbh001EventType.BatteryLevelObtained ->
                if (code == 0) "<Mbh001Event.BatteryLevelObtained(0):${batteryLevel!! shr 8}:${batteryLevel!! and 0xFF}>" else "<Mbh001Event.BatteryLevelObtained($code)>"
            Mbh001EventType.ModelNumberObtained ->
                if (code == 0) "<Mbh001Event.ModelNumberObtained(0):$modelNumber>" else "<Mbh001Event.ModelNumberObtained($code)>"
            Mbh001EventType.ManufacturerNameObtained ->
                if (code == 0) "<Mbh001Event.ManufacturerNameObtained(0):$manufacturerName>" else "<Mbh001Event.ManufacturerNameObtained($code)>"
            Mbh001EventType.HardwareRevisionObtained ->
                if (code == 0) "<Mbh001Event.HardwareRevisionObtained(0):$hardwareRevision>" else "<Mbh001Event.HardwareRevisionObtained($code)>"
            Mbh001EventType.SerialNumberObtained ->
                if (code == 0) "<Mbh001Event.SerialNumberObtained(0):$serialNumber>" else "<Mbh001Event.SerialNumberObtained($code)>"
            Mbh001EventType.FirmwareRevisionObtained ->
                if (code == 0) "<Mbh001Event.FirmwareRevisionObtained(0):$firmwareRevision>" else "<Mbh001Event.FirmwareRevisionObtained($code)>"
            Mbh001EventType.ChargingColorObtained ->
                if (code == 0) "<Mbh001Event.ChargingColorObtained(0):$chargingColor>" else "<Mbh001Event.ChargingColorObtained($code)>"
            // The ...Updated arms print only the code because no field is derived for them;
            // DeviceNameUpdated is the only Updated type that carries a payload.
            Mbh001EventType.ChargingColorUpdated ->
                "<Mbh001Event.ChargingColorUpdated($code)>"
            Mbh001EventType.MuteReminderPromptObtained ->
                if (code == 0) "<Mbh001Event.MuteReminderPromptObtained(0):$muteReminderPrompt>" else "<Mbh001Event.MuteReminderPromptObtained($code)>"
            Mbh001EventType.MuteReminderPromptUpdated ->
                "<Mbh001Event.MuteReminderPromptUpdated($code)>"
            Mbh001EventType.MultipointObtained ->
                if (code == 0) "<Mbh001Event.MultipointObtained(0):$multipoint>" else "<Mbh001Event.MultipointObtained($code)>"
            Mbh001EventType.MultipointUpdated ->
                "<Mbh001Event.MultipointUpdated($code)>"
            Mbh001EventType.IntelligentMicObtained ->
                if (code == 0) "<Mbh001Event.IntelligentMicObtained(0):$intelligentMic>" else "<Mbh001Event.IntelligentMicObtained($code)>"
            Mbh001EventType.IntelligentMicUpdated ->
                "<Mbh001Event.IntelligentMicUpdated($code)>"
            Mbh001EventType.AutoPowerOffTimeObtained ->
                if (code == 0) "<Mbh001Event.AutoPowerOffTimeObtained(0):$autoPowerOffTime>" else "<Mbh001Event.AutoPowerOffTimeObtained($code)>"
            Mbh001EventType.AutoPowerOffTimeUpdated ->
                "<Mbh001Event.AutoPowerOffTimeUpdated($code)>"
            Mbh001EventType.DeviceInfoObtained ->
                if (code == 0) "<Mbh001Event.DeviceInfoObtained(0):$deviceInfo>" else "<Mbh001Event.DeviceInfoObtained($code)>"
            Mbh001EventType.DeviceNameUpdated ->
                if (code == 0) "<Mbh001Event.DeviceNameUpdated(0):$deviceName>" else "<Mbh001Event.DeviceNameUpdated($code)>"
            Mbh001EventType.EqInfoObtained ->
                if (code == 0) "<Mbh001Event.EqInfoObtained(0):$eqInfo>" else "<Mbh001Event.EqInfoObtained($code)>"
            Mbh001EventType.EqParamUpdated ->
                "<Mbh001Event.EqParamUpdated($code)>"
            // FirmwareUpdate
            Mbh001EventType.FirmwareTransferStarted ->
                "<Mbh001Event.FirmwareTransferStarted($code)>"
            // Progress is formatted only when code is 0, the same condition under which
            // firmwareTransferProgress is set.
            Mbh001EventType.FirmwareTransferProgress ->
                if (code == 0) "<Mbh001Event.FirmwareTransferProgress(0):progress=$firmwareTransferProgress>" else "<Mbh001Event.FirmwareTransferProgress($code)>"
            Mbh001EventType.FirmwareTransferAborting ->
                "<Mbh001Event.FirmwareTransferAborting($code)>"
            Mbh001EventType.FirmwareTransferAborted ->
                "<Mbh001Event.FirmwareTransferAborted($code)>"
            Mbh001EventType.FirmwareApplying ->
                "<Mbh001Event.FirmwareApplying($code)>"
            // Reads the same two bits as Connected, so a firmware-update success event also
            // reports link state from its Int argument.
            Mbh001EventType.FirmwareUpdateSucceeded ->
                "<Mbh001Event.FirmwareUpdateSucceeded($code):GATT=$gattConnected,RACE=$raceEnabled>"
            // Others
            Mbh001EventType.Error ->
                "<Mbh001Event.Error($code)>"
            Mbh001EventType.SerialNumberUpdated ->
                "<Mbh001Event.SerialNumberUpdated($code)>"
            // Unlike the other value arms, this one does not test code, so a failed
            // DeviceColorObtained event prints deviceColor=null.
            Mbh001EventType.DeviceColorObtained ->
                "<Mbh001Event.DeviceColorObtained($code):deviceColor=$deviceColor>"
            Mbh001EventType.DeviceColorUpdated ->
                "<Mbh001Event.DeviceColorUpdated($code)>"
        }
    }
}
