package net.veldemex.nwm.finder

import android.bluetooth.BluetoothManager
import net.veldemex.nwm.data.DeviceTypeID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** FinderService lists a device only once both the classic discovery and the BLE scan have seen it. */
@RunWith(RobolectricTestRunner::class)
class FinderServiceTest {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter

    @Test
    fun countsOnlyDevicesSeenByBothScans() {
        val service = Robolectric.buildService(FinderService::class.java).create().get()
        val both = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        service.onDeviceFound(both)
        service.onDeviceFound(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"))
        service.onScanResult(DeviceTypeID.MBH001_GRAY, adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"))
        assertEquals(emptyList<Any>(), service.getDeviceList())

        // Once the BLE scan sees it too it counts, with the type the BLE result names.
        service.onScanResult(DeviceTypeID.MBH001_GRAY, both)
        service.onDeviceFound(both)
        assertEquals(listOf(DeviceTypeID.MBH001_GRAY to "AA:BB:CC:DD:EE:01"), service.getDeviceList().map { it.first to it.second.address })
    }
}
