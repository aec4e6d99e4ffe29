/*
 * Checks H4Transport framing in both directions on one RACE command frame. Outgoing, it splits the
 * frame into MTU-sized packets read from the tx queue. Incoming, it keeps partial input and queues
 * only whole frames.
 */
package com.lorvevel.liblinker

import com.lorvevel.libbase.RaceCommand.packet.RacePacket
import com.lorvevel.libbase.constant.RaceId
import com.lorvevel.liblinker.transport.H4Transport
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class H4TransportTest {
    private val frame = RacePacket(RaceId.TYPE_CMD, 0x1234, ByteArray(20) { it.toByte() }).raw

    @Test
    fun splitsToTheMtu() {
        val transport = H4Transport()
        assertEquals(true, transport.parseTxDataToPacket(frame, 8))
        val packets = List(transport.txPacketQueueSize) { transport.txPacketFront.also { transport.popTxPacketFront() } }
        // The 26-byte frame at MTU 8 gives three full packets and a 2-byte rest.
        assertEquals(listOf(8, 8, 8, 2), packets.map { it.size })
        assertArrayEquals(frame, packets.reduce { a, b -> a + b })
    }

    @Test
    fun reassemblesFramesAcrossChunks() {
        val transport = H4Transport()
        // Noise before the frame, the frame cut mid-header, then its rest with a second frame.
        transport.parseRxDataToPacket(byteArrayOf(1, 2) + frame.copyOfRange(0, 3))
        // The two noise bytes are dropped, and a cut header queues nothing yet.
        assertEquals(0, transport.rxPacketQueueSize)
        transport.parseRxDataToPacket(frame.copyOfRange(3, frame.size) + frame)
        assertEquals(2, transport.rxPacketQueueSize)
        assertArrayEquals(frame, transport.rxPacketFront)
        transport.popRxPacketFront()
        assertArrayEquals(frame, transport.rxPacketFront)
    }
}
