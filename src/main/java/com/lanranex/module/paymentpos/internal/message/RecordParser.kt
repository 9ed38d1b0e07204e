/*
 * Reverses the framing on a received message. unwrapPayload reads the compressed length at offset
 * 1, takes the compressed bytes from offset 5 and LZW-decodes them. parse then reads a count at
 * offset 4 and a list of that many shorts starting at offset 8. Only the size of that list sets
 * how many records are read after it, and each record's key picks a record type to build and fill.
 * Keys with no matching type are skipped. At the first failed bounds check parsing stops without
 * error, and records parsed so far stay in records, which also keeps entries from earlier calls.
 */
package com.lanranex.module.paymentpos.internal.message

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.records.BaseResponse
import com.lanranex.module.paymentpos.internal.records.CardDataRecord
import com.lanranex.module.paymentpos.internal.records.DetailResponse
import com.lanranex.module.paymentpos.internal.records.ExtraDataRecord
import com.lanranex.module.paymentpos.internal.records.HeaderRecord
import com.lanranex.module.paymentpos.internal.records.HeaderResponse
import com.lanranex.module.paymentpos.internal.records.ShortResponse
import com.lanranex.module.paymentpos.internal.records.TransactionRecord
import com.lanranex.module.paymentpos.internal.transport.LzwCodec

internal class RecordParser {
    val records = ArrayList<BaseResponse>()

    fun parse(frame: ByteArray) {
        val data = unwrapPayload(frame)
        if (data.size < 8) return

        val signatures = ArrayList<Short>()
        val permission = PosMessage.readInt(data, 4)
        // Rejects a negative count or a list that would run past the data. For example, a count of
        // 3 needs at least 8 + 3 × 2 = 14 bytes.
        if (permission < 0 || 8L + permission.toLong() * 2 > data.size) return
        for (i in 0 until permission) {
            signatures.add(PosMessage.readShort(data, 8 + i * 2))
        }
        // A count of zero means there are no records to read.
        if (signatures.size <= 0) return

        // Each record: 2-byte key, 1 skipped byte, 4-byte length, then the record data
        var position = 8 + (signatures.size shl 1)
        for (i in 0 until signatures.size) {
            // Seven bytes cover the key, the skipped byte and the length. They are checked before
            // any of them is read.
            if (position.toLong() + 7 > data.size) return
            val key = PosMessage.readShort(data, position)
            position += 2
            position++
            val length = PosMessage.readInt(data, position)
            position += 4
            // Long arithmetic keeps a very large length from overflowing Int and slipping past the
            // check.
            if (length < 0 || position.toLong() + length > data.size) return
            val cell = data.copyOfRange(position, position + length)
            position += length

            var record: BaseResponse? = null
            when (key.toInt()) {
                0x1A -> record = HeaderRecord()
                0x2A -> record = TransactionRecord()
                0x9F -> record = ShortResponse()
                0x4A -> record = HeaderResponse()
                0x5A -> record = CardDataRecord()
                0x9A -> record = DetailResponse()
                0x7B -> record = ExtraDataRecord()
            }
            if (record != null) {
                // A record with zero length is still added, only left unparsed.
                if (length > 0) record.parse(cell)
                records.add(record)
            }
        }
    }

    private fun unwrapPayload(frame: ByteArray): ByteArray {
        val data = ByteArray(0)
        return try {
            val length = PosMessage.readInt(frame, 1)
            // A length beyond the frame, or a negative one, makes copyOfRange throw. That yields
            // an empty array, which parse rejects at its size check.
            val compressed = frame.copyOfRange(5, 5 + length)
            data + LzwCodec.instance.decode(compressed)
        } catch (e: Exception) {
            ByteArray(0)
        }
    }
}
