package com.lorvevel.sdk

import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.ConnectionProtocol
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A listener that keeps every answer it gets, in the order they come; the HA control answers each
 * flow on a thread of its own, so a test waits for one answer before the next request.
 */
class Answers : LorvevelDeviceListener {
    private val queue = LinkedBlockingQueue<Pair<LorvevelStatusCode, LorvevelBaseMsg>>()

    /**
     * A null code or message throws here, on the SDK's calling thread, instead of reaching the
     * queue.
     */
    override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) = queue.put(code!! to msg!!)
    /**
     * Changes share the queue with reads, so one order holds across both kinds of answer.
     */
    override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) = onRead(code, msg)

    /**
     * Waits up to 15 s; when no answer comes, it fails with a NullPointerException instead of
     * hanging.
     */
    fun next() = queue.poll(15, TimeUnit.SECONDS)!!
    /**
     * Gives null after [ms], so a test can check that no answer comes.
     */
    fun poll(ms: Long): Pair<LorvevelStatusCode, LorvevelBaseMsg>? = queue.poll(ms, TimeUnit.MILLISECONDS)
}

/** Puts the headset in reach and connects to it over SPP as Mbh001Service does; true once CONNECTED is reported. */
fun LorvevelSDK.connectOverSpp(headset: Mbh001Headset): Boolean {
    val context = RuntimeEnvironment.getApplication()
    headset.putInReach(context)
    init(context)
    val connected = CountDownLatch(1)
    // The listener is registered before connect, so a CONNECTED reported at once is not missed.
    getLorvevelDeviceConnector().registerConnectionListener(object : LorvevelConnector.LorvevelConnectionListener {
        override fun onStatusChanged(status: Int) {
            if (status == LorvevelConnector.CONNECTED) connected.countDown()
        }
        override fun onDataReceived(dataobj: LorvevelBaseMsg?) {}
    })
    getLorvevelDeviceConnector().connect(LorvevelDevice().apply {
        setTargetAddr(headset.address)
        setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP)
    })
    // False after 10 s without CONNECTED. Later CONNECTED reports do nothing, since the latch
    // counts only once.
    return connected.await(10, TimeUnit.SECONDS)
}
