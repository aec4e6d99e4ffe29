/*
 * Runs Mbh001Service against a headset put in reach and reads the events the service posts. start
 * builds the service with the headset's address in its intent, and events runs the main looper and
 * drains getEvent until an event of the wanted type arrives or ten seconds pass. away destroys any
 * service still held; a test that starts several services destroys each one itself. The last two
 * tests run Queue with two blocked readers and GattClient's reset during a connect, without the
 * service.
 */
package net.veldemex.nwm.mbh001

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import net.veldemex.nwm.AppTestSupport.HEADSET_ADDRESS
import net.veldemex.nwm.AppTestSupport.grantBluetooth
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.mbh001.gatt.GattClient
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.util.Queue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Mbh001Service's session rules: the RACE/GATT mode from the firmware version, and its states on
 * connect and disconnect; its queues and GATT client.
 */
@RunWith(RobolectricTestRunner::class)
class Mbh001ServiceTest {
    private val headset = Mbh001Headset(HEADSET_ADDRESS, "MBH001", "1.0.1")
    private var controller: ServiceController<Mbh001Service>? = null

    @Before
    fun reach() {
        // Permission, bond and reach are set before any start, because the service connects as
        // soon as it is started.
        grantBluetooth()
        headset.setBonded(true)
        headset.putInReach(RuntimeEnvironment.getApplication())
    }

    @After
    fun away() {
        controller?.destroy()
        headset.goAway()
    }

    /**
     * create and then startCommand(0, 1), as the system would call them; the controller is kept so
     * that away destroys it.
     */
    private fun start(): ServiceController<Mbh001Service> =
        Robolectric.buildService(Mbh001Service::class.java, Intent().putExtra("MBH001.MacAddress", HEADSET_ADDRESS))
            .create().startCommand(0, 1).also { controller = it }

    /** The events the service posts until [last] (or 10 s), the main looper running meanwhile. */
    private fun events(service: Mbh001Service, last: Mbh001EventType): List<Mbh001Event> {
        val events = mutableListOf<Mbh001Event>()
        val end = System.currentTimeMillis() + 10000
        // Stops at the first event of type last, leaving any later events unread.
        while (events.lastOrNull()?.type != last && System.currentTimeMillis() < end) {
            // Idling runs the work the service posted to the main thread, before the next event is
            // polled.
            shadowOf(Looper.getMainLooper()).idle()
            // getEvent returns null when nothing arrives within its wait of 20, so the loop keeps
            // polling until the deadline.
            service.getEvent(20)?.let { events.add(it) }
        }
        return events
    }

    @Test
    fun raceOrGattModeFollowsTheFirmwareVersion() {
        for ((version, race) in listOf("1.0.0" to false, "1.0.1" to true, "v1.2.0" to true, "1.0.0.9" to false,
                                      "2.5.0" to false, "10.0.0" to true, "beta" to false)) {
            headset.firmwareVersion = version
            val controller = start()
            val connected = events(controller.get(), Mbh001EventType.Connected).last()
            // The version is the assertion message, so a failure names its case.
            assertEquals(version, race, connected.raceEnabled)
            // The two modes exclude each other: a service in RACE mode has no GATT connection, and
            // one in GATT mode has RACE off.
            assertEquals(version, !race, connected.gattConnected)
            controller.destroy()
            // Cleared so that away does not destroy a controller that is already destroyed.
            this.controller = null
        }
    }

    @Test
    fun userDisconnectEndsDisconnectedAndStops() {
        headset.firmwareVersion = "1.0.0"
        val service = start().get()
        assertEquals(true, events(service, Mbh001EventType.Connected).last().gattConnected)
        assertTrue(service.disconnect())
        // A disconnect asked for by the user gives Disconnected alone, with no Error before it.
        assertEquals(listOf(Mbh001EventType.Disconnected), events(service, Mbh001EventType.Disconnected).map { it.type })
        assertTrue(settle { shadowOf(service).isStoppedBySelf })
    }

    @Test
    fun lostLinkIsAnError() {
        val service = start().get()
        // The field's version 1.0.1 puts this session in RACE mode.
        assertEquals(true, events(service, Mbh001EventType.Connected).last().raceEnabled)
        headset.goAway()
        // Losing the link without a request gives Error alone.
        assertEquals(listOf(Mbh001EventType.Error), events(service, Mbh001EventType.Error).map { it.type })
    }

    @Test
    fun queueReaderWokenAfterAnotherTookTheElementWaitsOn() {
        val queue = Queue<String>()
        val got = Collections.synchronizedList(mutableListOf<Any?>())
        // Each reader blocks in get(2000) and records the element, the null of a timeout, or a
        // thrown exception; an exception would make the set check fail.
        val readers = List(2) { thread { got.add(runCatching { queue.get(2000) }.getOrElse { it }) } }
        // TIMED_WAITING shows that both readers are blocked inside get before the put.
        assertTrue(settle { readers.all { it.state == Thread.State.TIMED_WAITING } })
        // The put wakes both readers: one takes the element, the other waits on until its timeout.
        queue.put("a")
        readers.forEach { it.join(10000) }
        assertEquals(setOf("a", null), got.toSet())
    }

    @Test
    fun gattResetWhileConnectingClosesTheClientAndLetsItConnectAgain() {
        val app = RuntimeEnvironment.getApplication()
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(HEADSET_ADDRESS)
        // A client alone, without the service, connected to the headset's address.
        val client = GattClient(app, null)
        assertTrue(client.connect(device))
        client.reset()
        // reset closes the BluetoothGatt that the connect opened, which is the last one the
        // device's shadow recorded.
        assertTrue(settle { shadowOf(shadowOf(device).bluetoothGatts.last()).isClosed })
        // Past the connection timeout (5 s), which nothing can be seen waiting on.
        Thread.sleep(6000)
        // A second connect must still succeed after the reset and after the first attempt's
        // timeout has passed.
        assertTrue(client.connect(device))
        client.reset()
    }
}
