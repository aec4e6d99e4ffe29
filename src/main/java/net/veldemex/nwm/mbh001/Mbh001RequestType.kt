/*
 * Lists the operations a request can ask for; each Set type needs a matching argument checked in
 * the Mbh001Request constructor, while Get types take none.
 */
package net.veldemex.nwm.mbh001

enum class Mbh001RequestType {
    GetBatteryLevel,
    GetModelNumber,
    GetManufacturerName,
    GetHardwareRevision,
    GetSerialNumber,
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
    GetDeviceInfo,
    SetDeviceName,
    GetEqInfo,
    SetEqParam,
    SetSerialNumber,
    GetDeviceColor,
    SetDeviceColor,
}
