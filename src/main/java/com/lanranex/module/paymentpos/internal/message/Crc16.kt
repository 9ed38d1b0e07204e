/*
 * Computes a table-driven reflected CRC-16 with polynomial 0xA001 and initial value 0, and checks
 * a computed value against a two-byte checksum read with PosMessage.readShort.
 */
package com.lanranex.module.paymentpos.internal.message

import com.lanranex.module.paymentpos.internal.codec.PosMessage

internal object Crc16 {
    private val TABLE = IntArray(256).also {
        val polynomial = 0xA001
        for (index in 0 until 256) {
            var value = index
            for (bit in 0 until 8) {
                value = if ((value and 1) != 0) (value shr 1) xor polynomial else value shr 1
            }
            it[index] = value
        }
    }

    fun crc16(data: ByteArray, startIndex: Int = 0, endIndex: Int = data.size): Short {
        var value = 0
        for (index in startIndex until endIndex) {
            // Infix calls of equal precedence apply left to right, so the table entry is masked to
            // 16 bits and then xored with the old value shifted down one byte.
            value = TABLE[(value and 0xFF) xor (data[index].toInt() and 0xFF)] and 0xFFFF xor (value shr 8)
        }
        return value.toShort()
    }

    fun verify(data: ByteArray, startIndex: Int, endIndex: Int, checksum: ByteArray): Boolean {
        return crc16(data, startIndex, endIndex) == PosMessage.readShort(checksum, 0)
    }
}
