package net.veldemex.nwm.finder

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import net.veldemex.nwm.AppTestSupport.grantBluetooth
import net.veldemex.nwm.bluetooth.BTDiscovery
import net.veldemex.nwm.bluetooth.BTDiscoveryCallback
import net.veldemex.nwm.bluetooth.Bluetooth
import net.veldemex.nwm.data.DeviceTypeID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * FinderService lists a device only once both the classic discovery and the BLE scan have seen it;
 * its classic discovery can start again once the last one finished.
 */
@RunWith(RobolectricTestRunner::class)
class FinderServiceTest {
    /**
     * Robolectric's shadow adapter hands out devices for any address without a real radio.
     */
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter

    @Test
    fun countsOnlyDevicesSeenByBothScans() {
        val service = Robolectric.buildService(FinderService::class.java).create().get()
        val both = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // 01 and 02 are seen only by classic discovery and 03 only by BLE, so none of them is
        // listed yet.
        service.onDeviceFound(both)
        service.onDeviceFound(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"))
        service.onScanResult(DeviceTypeID.MBH001_GRAY, adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"))
        assertEquals(emptyList<Any>(), service.getDeviceList())

        // Once the BLE scan sees it too it counts, with the type the BLE result names.
        service.onScanResult(DeviceTypeID.MBH001_GRAY, both)
        // A second classic sighting of 01 still gives a single entry, and the type comes from the
        // BLE result.
        service.onDeviceFound(both)
        assertEquals(listOf(DeviceTypeID.MBH001_GRAY to "AA:BB:CC:DD:EE:01"), service.getDeviceList().map { it.first to it.second.address })
    }

    @Test
    fun discoveryStoppedOrEndedByItselfFinishesAndCanStartAgain() {
        // Without the Bluetooth permission, start() is refused.
        grantBluetooth()
        val app = RuntimeEnvironment.getApplication()
        var finished = 0
        val discovery = BTDiscovery(Bluetooth(app), object : BTDiscoveryCallback {
            override fun onDeviceFound(device: BluetoothDevice) {}
            override fun onDiscoveryStarted() {}
            override fun onDiscoveryFinished() { finished++ }
        })
        // The adapter reports each discovery started, then finished (after a stop, or at the end of its scan).
        for (stopped in listOf(true, false)) {
            assertTrue(discovery.start())
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
            // Broadcasts reach the receiver only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle()
            if (stopped) assertTrue(discovery.stop())
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One finished per discovery: a stop() followed by the adapter's FINISHED is not counted
        // twice.
        assertEquals(2, finished)
        // After a finished discovery, start() is accepted again.
        assertTrue(discovery.start())
    }
}
