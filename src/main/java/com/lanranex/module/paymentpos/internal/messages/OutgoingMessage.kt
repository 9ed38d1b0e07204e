/*
 * Base class for outgoing messages. Each subclass supplies a body as text or bytes, and toFrames
 * turns that body into FrameBuilder frames. toFrames encodes the body, runs the beforeSend hook,
 * appends the fields that ProcessingRules serializes and doubles DLE bytes. It then cuts the
 * result into chunks sized from the given maximum and gives each chunk a frame type by its
 * position.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.emv.ProcessingRules
import com.lanranex.module.paymentpos.internal.session.Session
import com.lanranex.module.paymentpos.internal.tlv.ControlCode
import com.lanranex.module.paymentpos.internal.tlv.Direction
import com.lanranex.module.paymentpos.internal.tlv.FrameLength
import com.lanranex.module.paymentpos.internal.tlv.FrameType
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.CharsetHolder
import com.lanranex.module.paymentpos.internal.transaction.FrameBuilder
import io.ktor.utils.io.core.toByteArray

internal abstract class OutgoingMessage(
    private val code: String,
    private val multipart: Boolean,
    private val lengthMode: FrameLength = FrameLength.STANDARD_LENGTH,
    channel: SessionContext? = null,
    val maxFrameLength: Int = 5,
) : Session(code, channel) {

    val isMultipart: Boolean get() = multipart

    /**
     * Reads the processor held by Session; when it is null, ConfigMessage adds no extra fields.
     */
    protected val channel: SessionContext? get() = processor

    protected open fun buildBody(): String = ""

    /**
     * Subclasses override buildBody for text bodies, or override encodeBody directly for raw
     * bytes, as BinaryDataMessage does.
     */
    protected open fun encodeBody(): ByteArray = buildBody().toByteArray(CharsetHolder.get())

    protected open fun beforeSend() {}

    fun toFrames(maxLength: Int): ArrayList<FrameBuilder> {
        val frames = ArrayList<FrameBuilder>()
        try {
            val bodyBytes = encodeBody()
            // This must run before serializeFields so that fields it adds to values are sent; it
            // runs after encodeBody, so it cannot change the body.
            beforeSend()
            val fields = ProcessingRules.serializeFields(channel, Direction.OUT, values)
            val fieldBytes = fields.toByteArray(CharsetHolder.get())
            // The total is taken before escaping, so the extra DLE bytes are not counted.
            val totalLen = bodyBytes.size + fieldBytes.size
            val payload = bodyBytes + fieldBytes
            val escaped = escapeDle(payload)
            val chunks = splitPayload(maxLength, escaped)
            for (i in chunks.indices) {
                val type = when {
                    // One chunk gives SingleFrame; three chunks give MultipartHead, MultipartBody
                    // and MultipartEnd. An empty payload gives no chunks and so no frames.
                    i == 0 -> if (chunks.size > 1) FrameType.MultipartHead else FrameType.SingleFrame
                    i > 0 && i == chunks.size - 1 -> FrameType.MultipartEnd
                    else -> FrameType.MultipartBody
                }
                frames.add(FrameBuilder(code, totalLen, type, chunks[i], lengthMode))
            }
        } catch (e: Exception) {
            // Any exception returns an empty list rather than a partial set of frames.
            frames.clear()
        }
        return frames
    }

        private fun splitPayload(maxLength: Int, data: ByteArray): List<ByteArray> {
        val chunks = ArrayList<ByteArray>()
        var chunk = ByteArray(0)

        var i = 0
        while (i < data.size) {
            val isFirst = chunks.isEmpty()

            // The first chunk has less room than the following ones.
            val capacity = if (isFirst) {
                // With maxLength 20, the first chunk holds 6 bytes and later chunks hold 14.
                maxLength - 2 - 4 - 4 - 2 - 2
            } else {
                maxLength - 2 - 2 - 2
            }

            val isTwoBytes =
                data[i] == ControlCode.DLE.value &&
                        data[i + 1] == ControlCode.DLE.value

            // A DLE pair is never split: if the pair would overflow the current chunk, that chunk
            // is closed first.
            if (chunk.size == capacity || (isTwoBytes && chunk.size + 2 > capacity)) {
                chunks.add(chunk)
                chunk = ByteArray(0)
            }

            chunk += data[i]

            if (isTwoBytes) {
                i++
                chunk += data[i]
            }

            i++
        }

        if (chunk.isNotEmpty()) {
            chunks.add(chunk)
        }

        return chunks
    }

    companion object {
        // Doubles every DLE byte.
        private fun escapeDle(data: ByteArray): ByteArray {
            var result = ByteArray(0)
            for (b in data) {
                if (b == ControlCode.DLE.value) result += ControlCode.DLE.value
                result += b
            }
            return result
        }
    }
}
