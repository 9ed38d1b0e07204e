package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.messages.Message0100
import com.lanranex.module.paymentpos.internal.messages.BinaryDataMessage
import com.lanranex.module.paymentpos.internal.tlv.ControlCode
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.transaction.TcpipDeviceConfig
import com.lanranex.module.paymentpos.internal.transaction.FrameDecoder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The terminal frame rules: multipart split, DLE doubling, CRC check; and how a card answer reads. */
class FrameTest {
    /** A parameter block whose payload holds DLE bytes; its body is "001001" + size + payload. */
    private val payload = ByteArray(300) { if (it % 50 == 0) ControlCode.DLE.value else (it % 26 + 65).toByte() }
    private val message = BinaryDataMessage().apply {
        setFirstValue(1)
        setSecondValue(1)
        setPayload(payload)
    }
    private val body = "00100100000300".toByteArray() + payload

    @Test
    fun `a long message goes in several frames that rebuild it, each DLE doubled on the wire`() {
        val frames = message.toFrames(100)
        assertEquals(List(frames.size - 1) { false } + true, frames.map { it.isLastFrame })
        val wire = frames.map { it.encode() }
        assertTrue(wire.all { it.size <= 100 })
        // Every frame but the last ends with DLE ETB, the last with DLE ETX, before the CRC.
        assertEquals(List(wire.size - 1) { ControlCode.ETB.value } + ControlCode.ETX.value, wire.map { it[it.size - 3] })
        assertTrue(wire.sumOf { frame -> frame.toList().windowed(2).count { it == listOf(ControlCode.DLE.value, ControlCode.DLE.value) } } >= 6)

        val decoded = FrameDecoder().feed(wire.reduce { a, b -> a + b })
        assertEquals(frames.size, decoded.size)
        assertEquals("4002", decoded[0].data)
        assertArrayEquals(body, decoded.map { it.payLoad }.reduce { a, b -> a + b })
    }

    @Test
    fun `a frame with a wrong CRC is dropped and the next one still reads`() {
        val good = BinaryDataMessage().apply { setPayload(byteArrayOf(0x41)) }.toFrames(1024).single().encode()
        val bad = good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        val decoded = FrameDecoder().feed(bad + good)
        assertEquals(1, decoded.size)
        assertTrue(decoded[0].isLastFrame)
    }

    /** An accepted card answer (0100, protocol 1.8.4) of a terminal of [vendor] around the given pieces. */
    private fun cardAnswer(vendor: String, track: String, optional: String, fields: String) = Message0100(
        ("1164761739001010119001" + "01" + track.length.toString().padStart(4, '0') + track + "0000" +
            "CLIENTE/PRUEBA".padEnd(30) + "000000" + "@" + optional + "@000" + fields).toByteArray(),
        ProtocolVersion.PUP_1_8_4,
        TcpipDeviceConfig("pinpad", "127.0.0.1", 1).apply { manufacturerCode = vendor },
    )

    @Test
    fun `a card answer reads two-byte tags, an optional block of exactly its size and the fields past a request tag`() {
        val card = cardAnswer("80", "DF0101AA9F34031F0002", "0123456789ABCDEF01A07", "@018PX04003500PX050011")
        assertEquals("1F0002", card.trackData?.get("9F34"))
        assertEquals("0123456789ABCDEF", card.issuerData)
        assertEquals("07", card.sequenceNumber)
        assertEquals("1", card.donations)
        // Ingenico terminals write the field lengths in hexadecimal.
        assertEquals("1234567890", cardAnswer("01", "", "", "@0145F0A1234567890").donations)
    }
}
