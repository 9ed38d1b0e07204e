/*
 * Assembles one outgoing byte frame in a fixed order: the start marker, then (for single frames
 * and multipart heads) the data string and a length field, the payload, an end or partial-end
 * marker picked by frame type, and finally a CRC-16 over everything after the start marker.
 * isLastFrame uses the same type test as the end-marker choice.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.tlv.FrameLength
import com.lanranex.module.paymentpos.internal.tlv.FrameMarker
import com.lanranex.module.paymentpos.internal.tlv.FrameType
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder
import io.ktor.utils.io.core.toByteArray

/**
 * Builds a frame: start marker, optional header, payload, end marker and CRC-16 checksum.
 */
internal class FrameBuilder(val data: String, private val sequence: Int, private val type: FrameType, val payLoad: ByteArray, private val packetMaxLength: FrameLength = FrameLength.STANDARD_LENGTH) {

    fun encode(): ByteArray {
        var output = byteArrayOf()
        try {
            output += FrameMarker.FRAME_START.bytes()

            // Only single frames and multipart heads carry the header; middle and end parts hold
            // only the payload.
            if (type == FrameType.SingleFrame || type == FrameType.MultipartHead) {
                output += data.toByteArray(CharsetHolder.charset)
                val dataLengthCount = packetMaxLength.length()
                // For example, a field width of 4 and sequence 10 give 4 + 4 + 10 = 18.
                val expectedDataLength = dataLengthCount + 4 + sequence
                output += PosMessage.paddLenth(expectedDataLength, dataLengthCount, '\u0000', 2).toByteArray(CharsetHolder.charset)
            }

            output += payLoad

            val finalMarker = if (type == FrameType.SingleFrame || type == FrameType.MultipartEnd) {
                FrameMarker.FRAME_END.bytes()
            } else {
                FrameMarker.PARTIAL_FRAME_END.bytes()
            }
            output += finalMarker



            // The checksum range starts after the start marker and includes the end marker.
            val crc = Crc16.checksum(output, FrameMarker.FRAME_START.bytes().size, output.size)


            val checksum = SignatureHolder.SignatureParser.toBytes(crc)

            output += checksum
        } catch (ex: Exception) {
            // On any exception the bytes built so far are returned, possibly without a checksum.
            Logger.instance.debug("Unable to generate frame ${ex.message}")
        }

        return output
    }

    /** True for a single frame or the last part of a multipart message. */
    val isLastFrame: Boolean
        get() = type == FrameType.SingleFrame || type == FrameType.MultipartEnd

    companion object

}
