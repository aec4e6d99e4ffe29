package net.veldemex.nwm.mbh001.gatt

import net.veldemex.nwm.mbh001.AutoPowerOffTime
import net.veldemex.nwm.mbh001.ChargingColor
import net.veldemex.nwm.mbh001.EqInfo

/**
 * コールバック
 */
interface GattClientCallback {
    /** 接続 */
    fun onGattConnected()
    /** 切断 */
    fun onGattDisconnected()
    /** ファームウェアリビジョン取得完了 */
    fun onGattGetFirmwareRevision(firmwareRevision: String)
    /** ハードウェアリビジョン取得完了 */
    fun onGattGetHardwareRevision(hardwareRevision: String)
    /** モデルナンバー取得完了 */
    fun onGattGetModelNumber(modelNumber: String)
    /** シリアルナンバー取得完了 */
    fun onGattGetSerialNumber(serialNumber: String)
    /** マニファクチャラー取得完了 */
    fun onGattGetManufacturerName(manufacturerName: String)
    /** バッテリーレベル取得完了 */
    fun onGattGetBatteryLevel(batteryLevel: Int)
    /** インテリジェントマイク状態取得完了 */
    fun onGattGetIntelligentMic(intelligentMic: Boolean)
    /** インテリジェントマイク状態設定完了 */
    fun onGattSetIntelligentMic()
    /** ミュートリマインダー(ミュート中にトーク)状態取得完了 */
    fun onGattGetMuteReminderPrompt(muteReminderPrompt: Boolean)
    /** ミュートリマインダー(ミュート中にトーク)状態設定完了 */
    fun onGattSetMuteReminderPrompt()
    /** マルチポイント状態取得完了 */
    fun onGattGetMultipoint(multipoint: Boolean)
    /** マルチポイント状態設定完了 */
    fun onGattSetMultipoint()
    /** 自動電源オフ時間取得完了 */
    fun onGattGetAutoPowerOffTime(autoPowerOffTime: AutoPowerOffTime)
    /** 自動電源オフ時間設定完了 */
    fun onGattSetAutoPowerOffTime()
    /** 充電表示色取得完了 */
    fun onGattGetChargingColor(chargingColor: ChargingColor)
    /** 充電表示色設定完了 */
    fun onGattSetChargingColor()
    /** イコライザ設定取得完了 */
    fun onGattGetEqSettings(eqInfo: EqInfo)
    /** イコライザ設定設定完了 */
    fun onGattSetEqSettings()
    /** エラー */
    fun onGattError(state: GattClient.State, code: GattClient.ErrorCode, message: String)
}
