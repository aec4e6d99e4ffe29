package net.veldemex.nwm.mbh001

import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelMessageID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RACE frames: 05 5A|5B, little-endian length (op + body), little-endian op, body. */
@RunWith(RobolectricTestRunner::class)
class RaceFramingTest {
    /**
     * Takes Ints so values such as 0x81 need no toByte at each call.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun parse(vararg frame: Int) = RaceResponse.parse(LorvevelBaseMsg().apply {
        setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD)
        setMsgContent(bytes(*frame))
    })

    @Test
    fun requestsAreFramedWithLengthAndOp() {
        // Length 2 covers the op alone; op 0x73 is sent as 73 00.
        assertArrayEquals(bytes(0x05, 0x5A, 0x02, 0x00, 0x73, 0x00), RaceRequest(RaceRequest.Type.GetBatteryLevel).toCommand().command)
        val set = RaceRequest(RaceRequest.Type.SetChargingColor, ChargingColor.CYAN).toCommand()
        // Length 3 is the two op bytes plus one body byte; CYAN goes out as 02. 0x5B is the header
        // the reply must carry.
        assertArrayEquals(bytes(0x05, 0x5A, 0x03, 0x00, 0x81, 0x00, 0x02), set.command)
        assertEquals(0x5B.toByte(), set.respType)
    }

    @Test
    fun responsesMustBeWholeFrames() {
        // Length 4 is the op plus two body bytes; 0x50 is 80.
        assertEquals(80, parse(0x05, 0x5B, 0x04, 0x00, 0x73, 0x00, 0x50, 0x00)!!.batteryLevel)
        // Short, truncated and over-long frames, another header and a length without the op are dropped.
        assertNull(parse(0x05, 0x5B, 0x04))
        assertNull(parse(0x05, 0x5B, 0x04, 0x00, 0x73, 0x00, 0x50))
        assertNull(parse(0x05, 0x5B, 0x04, 0x00, 0x73, 0x00, 0x50, 0x00, 0x00))
        assertNull(parse(0x05, 0x5A, 0x04, 0x00, 0x73, 0x00, 0x50, 0x00))
        // A length of 1 can't even hold the two op bytes.
        assertNull(parse(0x05, 0x5B, 0x01, 0x00, 0x73))
        // A whole frame with a malformed body is answered with code 99.
        assertEquals(99, parse(0x05, 0x5B, 0x03, 0x00, 0x73, 0x00, 0x50)!!.code)
    }
}
