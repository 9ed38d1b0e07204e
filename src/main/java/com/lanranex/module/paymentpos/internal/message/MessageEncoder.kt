/*
 * Builds an outgoing frame from queued requests. addField collects them, and encode writes a
 * count-prefixed list of their type codes followed by a block holding each field's type code,
 * header, payload length and payload. It puts one length ahead of that list and block,
 * LZW-compresses the result and wraps it in the 0x02/0x03 frame with a CRC16. An exception at any
 * stage yields an empty array instead of propagating.
 */
package com.lanranex.module.paymentpos.internal.message

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.request.BaseRequest
import com.lanranex.module.paymentpos.internal.transport.LzwCodec
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder

internal class MessageEncoder {
    private val fields = ArrayList<BaseRequest>()

    fun addField(field: BaseRequest) {
        fields.add(field)
    }

    fun encode(): ByteArray {
        return try {
            val order = ShortListEncoder()
            val block = FieldBuffer()
            for (field in fields) {
                order.values.add(field.typeCode)
                block.append(field)
            }
            wrap(concatenate(order, block))
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    private fun concatenate(order: ShortListEncoder, block: FieldBuffer): ByteArray {
        val result = ByteArray(0)
        return try {
            val orderBytes = order.toBytes()
            val blockBytes = block.bytes
            // The length prefix counts the order list and the field block together, not the prefix
            // itself.
            result + PosMessage.toBytes(orderBytes.size + blockBytes.size) + orderBytes + blockBytes
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    // Frame: 0x02, compressed length, compressed content, 0x03, CRC16 over everything before it
    private fun wrap(content: ByteArray): ByteArray {
        val encoded = ByteArray(0)
        return try {
            val compressed = LzwCodec.instance.encode(content)
            val frame = (encoded + 2.toByte() +
                    PosMessage.toBytes(compressed.size) + compressed) + 3.toByte()
            // The checksum covers everything from the 0x02 start byte through the 0x03 end byte.
            val checksum = Crc16.crc16(frame)
            frame + SignatureHolder.SignatureParser.toBytes(checksum)
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    private class ShortListEncoder {
        val values = ArrayList<Short>()

        fun toBytes(): ByteArray {
            return try {
                var result = ByteArray(0)
                // The list starts with the number of codes, then one short per field in the order
                // they were added.
                result += PosMessage.toBytes(values.size)
                for (value in values) {
                    result += SignatureHolder.SignatureParser.toBytes(value)
                }
                result
            } catch (e: Exception) {
                ByteArray(0)
            }
        }
    }

    private class FieldBuffer {
        private var buffer = ByteArray(0)

        val bytes: ByteArray get() = buffer

        fun append(field: BaseRequest) {
            // Each field repeats its type code here, so it appears both in the order list and in
            // the block.
            buffer += SignatureHolder.SignatureParser.toBytes(field.typeCode)
            buffer += field.header
            val payload = field.payload
            // Writing the payload length ahead of the payload lets a reader find where each field
            // ends.
            buffer += PosMessage.toBytes(payload.size)
            buffer += payload
        }
    }
}
