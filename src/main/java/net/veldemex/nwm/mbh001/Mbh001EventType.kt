/*
 * Names the kinds of events put on the service's event queue; the firmware revision listener, for
 * one, always queues FirmwareRevisionObtained whether the read worked or not, so an event's code,
 * not its type, tells success from failure.
 */
package net.veldemex.nwm.mbh001

enum class Mbh001EventType {
    Connected,
    Disconnected,
    DisconnectedForcibly,
    BatteryLevelObtained,
    ModelNumberObtained,
    ManufacturerNameObtained,
    HardwareRevisionObtained,
    SerialNumberObtained,
    FirmwareRevisionObtained,
    ChargingColorObtained,
    ChargingColorUpdated,
    MuteReminderPromptObtained,
    MuteReminderPromptUpdated,
    MultipointObtained,
    MultipointUpdated,
    IntelligentMicObtained,
    IntelligentMicUpdated,
    AutoPowerOffTimeObtained,
    AutoPowerOffTimeUpdated,
    DeviceInfoObtained,
    DeviceNameUpdated,
    EqInfoObtained,
    EqParamUpdated,
    FirmwareTransferStarted,
    FirmwareTransferProgress,
    FirmwareTransferAborting,
    FirmwareTransferAborted,
    FirmwareApplying,
    FirmwareUpdateSucceeded,
    Error,
    SerialNumberUpdated,
    DeviceColorObtained,
    DeviceColorUpdated,
}
