/*
 * Drives the SDK's BLE connection against an Mbh001Headset under Robolectric. Each test puts the
 * headset in reach, out of reach, or failing at a chosen GATT step. It then connects through the
 * SDK connector and checks the statuses gathered by connectionListener, plus any answers queued by
 * listener. GATT work moves on only while the main looper is idled, so every wait goes through
 * until, and next takes one answer once until has seen one. The SDK is a shared singleton:
 * startConnect initialises it and registers the connection listener before each attempt, and end
 * destroys it after each test.
 */
package com.lorvevel.liblinker

import android.os.Looper
import com.lorvevel.liblinker.physical.gatt.GattController
import com.lorvevel.sdk.LorvevelConnector
import com.lorvevel.sdk.LorvevelSDK
import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo
import com.lorvevel.sdk.api.utils.ChipType
import com.lorvevel.sdk.api.utils.ConnectionProtocol
import com.lorvevel.sdk.api.utils.DeviceType
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/** The SDK's BLE link (GattController) to the headset stand-in's RACE service. */
@RunWith(RobolectricTestRunner::class)
class GattLinkTest {
    private val headset = Mbh001Headset("AA:BB:CC:DD:EE:02", "MBH001", "v1.0.1")
    private val sdk = LorvevelSDK.getInst()
    /**
     * Statuses in the order they were reported. Tests clear the list before a new attempt so that
     * membership checks see only that attempt.
     */
    private val statuses = CopyOnWriteArrayList<Int>()
    /**
     * Answers in arrival order. The first queued request is the first one taken.
     */
    private val answers = LinkedBlockingQueue<Pair<LorvevelStatusCode, LorvevelBaseMsg>>()
    private val listener = object : LorvevelDeviceListener {
        // The !! makes a null code or message throw inside the callback rather than being queued.
        override fun onRead(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
            answers.put(code!! to msg!!)
        }
        // Pushed changes land in the same queue as read answers.
        override fun onChanged(code: LorvevelStatusCode?, msg: LorvevelBaseMsg?) = onRead(code, msg)
    }
    private val connectionListener = object : LorvevelConnector.LorvevelConnectionListener {
        override fun onStatusChanged(status: Int) {
            statuses.add(status)
        }
        override fun onDataReceived(dataobj: LorvevelBaseMsg?) {}
    }

    /** Runs the main looper, where GattController moves its task queue on, until [condition] holds. */
    private fun until(ms: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return condition()
    }

    private fun next(): Pair<LorvevelStatusCode, LorvevelBaseMsg> {
        // Asserts before take, so a missing answer fails after until's timeout instead of blocking
        // forever.
        assertTrue(until { answers.isNotEmpty() })
        return answers.take()
    }

    /** Connects over BLE as a caller does; true once CONNECTED is reported. */
    private fun connect(): Boolean {
        startConnect()
        // Waiting for either status lets a failed attempt end the wait early. The result is true
        // only when CONNECTED was reported.
        return until { LorvevelConnector.CONNECTED in statuses || LorvevelConnector.CONNECTION_ERROR in statuses } &&
            LorvevelConnector.CONNECTED in statuses
    }

    private fun startConnect() {
        // Init runs again on every connect because end destroys the singleton after each test.
        sdk.init(RuntimeEnvironment.getApplication())
        sdk.getLorvevelDeviceConnector().registerConnectionListener(connectionListener)
        sdk.getLorvevelDeviceConnector().connect(LorvevelDevice().apply {
            setTargetAddr(headset.address)
            setPreferredProtocol(ConnectionProtocol.PROTOCOL_BLE)
        })
    }

    @After
    fun end() {
        // The SDK is destroyed before the headset leaves.
        sdk.destroy()
        headset.goAway()
    }

    @Test
    fun connectsReadsTheBatteryAndDisconnects() {
        // Set before the headset comes in reach. 263 reads the same 47 back after it has crossed
        // the link.
        headset.batteryLevel = 47
        headset.putInReach(RuntimeEnvironment.getApplication())
        assertTrue(connect())
        // CONNECTED comes after the chip-name and device-type queries over the link.
        assertEquals(ChipType.AB158x, sdk.getChipType())
        assertEquals(DeviceType.HEADSET, sdk.getDeviceType())
        assertTrue(headset.isGattConnected)

        sdk.getLorvevelDeviceControl().getBatteryInfo(listener)
        assertEquals(47, (next().second.getMsgContent() as LorvevelBatteryInfo).masterLevel)

        sdk.getLorvevelDeviceConnector().disconnect()
        assertTrue(until { LorvevelConnector.DISCONNECTED in statuses })
        assertFalse(headset.isGattConnected)
    }

    @Test
    fun framesLongerThanTheMtuCrossInPieces() {
        headset.putInReach(RuntimeEnvironment.getApplication())
        assertTrue(connect())
        val name = "Thirty bytes of headset name!!"
        val control = sdk.getLorvevelDeviceControl()
        // A 36-byte command and a 93-byte reply, over a link of 20 bytes a packet (MTU 23).
        control.setDeviceName(name, listener)
        control.getDeviceInfo(listener)

        // Replies arrive in the order the requests were made: the rename first, whose content is
        // the name, then the device-info list.
        assertEquals(LorvevelStatusCode.STATUS_SUCCESS to name, next().let { it.first to it.second.getMsgContent() })
        val info = next().second.getMsgContent() as LinkedList<*>
        assertEquals(name to "v1.0.1", (info[0] as LorvevelDevice).let { it.getDeviceName() to it.getFirmwareVer() })
    }

    @Test
    fun anUnreachableHeadsetEndsInAnErrorAndIsReachedLater() {
        headset.putInReach(RuntimeEnvironment.getApplication())
        // The headset is known to Robolectric's Bluetooth but does not answer the link.
        headset.goAway()
        assertFalse(connect())
        assertTrue(LorvevelConnector.CONNECTION_ERROR in statuses)
        // The link is down: the client of every attempt is closed, and the next connect is taken.
        assertTrue(until { LorvevelConnector.DISCONNECTED in statuses })
        val gatts = shadowOf(headset.device).bluetoothGatts
        // More than one GATT client shows the connect was tried again. Each of those clients must
        // be closed.
        assertTrue(gatts.size > 1 && gatts.all { shadowOf(it).isClosed })
        // A headset that answers no connect at all: the connect times out (10 s) and ends the same way.
        headset.setIgnoringConnects(true)
        // Cleared so the DISCONNECTED left over from the first attempt cannot satisfy the next
        // wait.
        statuses.clear()
        startConnect()
        // 20 s, since the 10 s connect timeout plus the teardown would outrun until's default.
        assertTrue(until(20_000) { LorvevelConnector.DISCONNECTED in statuses })
        assertTrue(LorvevelConnector.CONNECTION_ERROR in statuses)
        headset.setIgnoringConnects(false)
        headset.putInReach(RuntimeEnvironment.getApplication())
        statuses.clear()
        assertTrue(connect())
    }

    @Test
    fun aGattStepThatKeepsFailingEndsInAnError() {
        headset.putInReach(RuntimeEnvironment.getApplication())
        // Each named GATT callback is made to fail in turn. Each one must give the same outcome.
        for (step in listOf("onServicesDiscovered", "onMtuChanged", "onDescriptorWrite", "onCharacteristicWrite")) {
            headset.setFailingGattStep(step)
            statuses.clear()
            assertFalse(step, connect())
            // The link is reported down, and the next connect is taken.
            assertTrue(step, until { LorvevelConnector.DISCONNECTED in statuses })
            // Exactly these three statuses in this order: no CONNECTED, and no second error or
            // DISCONNECTED.
            assertEquals(step, listOf(LorvevelConnector.CONNECTING, LorvevelConnector.CONNECTION_ERROR, LorvevelConnector.DISCONNECTED), statuses.toList())
        }
        // Passing null stops the failures, and a fresh attempt connects.
        headset.setFailingGattStep(null)
        statuses.clear()
        assertTrue(connect())
    }

    @Test
    fun aLinkLostWhileInitializingIsReportedAsDisconnected() {
        headset.putInReach(RuntimeEnvironment.getApplication())
        startConnect()
        // The GATT client looks for the services once the link initializes; the link drops then.
        assertTrue(until { shadowOf(headset.device).bluetoothGatts.any { it.services.isNotEmpty() } })
        headset.goAway()
        assertTrue(until { LorvevelConnector.DISCONNECTED in statuses })
        // After the drop, the linker's host for that address must not be left open.
        assertFalse(sdk.getLorvevelDeviceConnector().getLorvevelLinker().getHost(headset.address).isOpened())
    }

    @Test
    fun aControllerNeverOpenedClosesAndIsDestroyed() {
        val controller = GattController(RuntimeEnvironment.getApplication())
        // close on a controller that never opened returns 3002, and destroy must still succeed
        // after it.
        assertEquals(3002, controller.close())
        controller.destroy()
    }
}
