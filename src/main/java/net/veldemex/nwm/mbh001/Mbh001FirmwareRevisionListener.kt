/*
 * Turns the result of a device-information read from the SDK into a single
 * FirmwareRevisionObtained event on the service's event queue. onRead picks a status code and, on
 * success, a revision string with any leading "v" removed. onChanged does nothing. Nothing is
 * queued when the SDK passes a null code or message.
 */
package net.veldemex.nwm.mbh001

import android.util.Log
import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import java.util.LinkedList
import kotlin.text.drop
import kotlin.text.startsWith

class Mbh001FirmwareRevisionListener(
    private val tag: String,
    private val service: Mbh001Service,
) : LorvevelDeviceListener {
    /**
     * Change notifications are ignored; only read results produce events.
     */
    override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {}

    override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
        Log.i("nwm", "${this.tag}.GetFirmwareRevision.onRead: code=$code, msg=${msg?.msgID}")
        // With a null code or msg no event is queued at all.
        if (code != null && msg != null) {
            // Content that is not a LinkedList becomes null here and is handled the same as
            // missing content.
            val deviceInfo: LinkedList<*>? = msg.msgContent as? LinkedList<*>
            // The checks run in order: a failed status code first, then missing content, then a
            // missing device. The first one that matches decides the code.
            val event = if (code != LorvevelStatusCode.STATUS_SUCCESS) {
                // getDeviceInfo()に失敗した
                Log.w("nwm", "${this.tag}.GetFirmwareRevision.onRead: Failed to get device information: code=$code")
                // The SDK's own failure code becomes the event code, and the event carries no
                // revision.
                Mbh001Event(
                    type = Mbh001EventType.FirmwareRevisionObtained,
                    code = code.value,
                )
            } else if (deviceInfo == null) {
                Log.w("nwm", "${this.tag}.GetFirmwareRevision.onRead: deviceInfo is null.")
                // 99 is the code for both local failures, no list and no device, because the SDK
                // status itself was success in those cases.
                Mbh001Event(
                    type = Mbh001EventType.FirmwareRevisionObtained,
                    code = 99,
                )
            } else {
                // Only the first LorvevelDevice is used, and entries of any other type are skipped.
                val device = deviceInfo.filterIsInstance<LorvevelDevice>().firstOrNull()
                if (device == null) {
                    // getDeviceInfo()に成功したがLorvevelDeviceインスタンスが含まれていなかった
                    Log.w("nwm", "${this.tag}: No LorvevelDevice object found.")
                    Mbh001Event(
                        type = Mbh001EventType.FirmwareRevisionObtained,
                        code = 99,
                    )
                } else {
                    // A null firmware version becomes an empty string, and the event still carries
                    // the success code.
                    var firmwareVer: String = device.firmwareVer ?: ""
                    // Only one lowercase leading "v" is dropped: "v1.2.3" becomes "1.2.3", while
                    // "V1.2.3" is kept as it is.
                    if (firmwareVer.startsWith("v")) firmwareVer = firmwareVer.drop(1)
                    Mbh001Event(
                        type = Mbh001EventType.FirmwareRevisionObtained,
                        code = code.value,
                        arg = firmwareVer,
                    )
                }
            }
            // Every non-null read reaches this line, so it queues exactly one event per such read.
            this.service.eventQueue.put(event)
        }
    }
}
