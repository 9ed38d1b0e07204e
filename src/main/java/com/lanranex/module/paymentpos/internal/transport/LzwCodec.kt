/*
 * Compresses and expands byte arrays with LZW whose codes stop at 4096. encode looks up each pair
 * of matched code and next byte in an open-addressing table and emits a code when the pair is new.
 * decode rebuilds the same codes as prefix/suffix links and unwinds them into bytes. Each call
 * uses a fresh BitState, so nothing is kept between calls, and any exception makes the call return
 * an empty array.
 */
package com.lanranex.module.paymentpos.internal.transport

// LZW with 12-bit codes; two codes are packed into three bytes.
internal object LzwCodec {
    val instance: LzwCodec get() = this

    fun encode(data: ByteArray): ByteArray {
        val result = OutputBuffer()
        try {
            val dict = Array(4099) { TableEntry().apply { key = -1 } }
            val state = BitState()

            for (i in 0..255) {
                insertEntry(dict, -1, i)
            }

            var nextCode = 256
            if (data.isEmpty()) return result.bytes

            var current = data[state.position++].toInt() and 0xFF
            while (state.position < data.size) {
                val next = data[state.position++].toInt() and 0xFF
                // Pairs the code of the match so far with the next byte; codes up to 4095 keep
                // keys below 2^20.
                val key = (current shl 8) + next
                val slot = findSlot(dict, key)

                val found = if (dict[slot].key != -1 && dict[slot].key == key) {
                    dict[slot].value
                } else {
                    -1
                }

                // Unknown pair: emit the match, give the pair the next code while any remain, and
                // restart from next.
                if (found == -1) {
                    state.nibbleFlag = writeCode(current, state, result)
                    if (nextCode < 4096) {
                        insertEntry(dict, (current shl 8) + next, nextCode)
                        nextCode++
                    }
                    current = next
                } else {
                    current = found
                }
            }

            // An odd number of codes leaves a low nibble, flushed in one more byte whose low half
            // is zero.
            state.nibbleFlag = writeCode(current, state, result)
            if (state.nibbleFlag) {
                result.bytes += (state.pendingNibble shl 4).toByte()
            }
        } catch (_: Exception) {
            result.bytes = ByteArray(0)
        }
        return result.bytes
    }

    private fun insertEntry(dict: Array<TableEntry>, key: Int, value: Int) {
        val slot = findSlot(dict, key)
        when {
            dict[slot].key == -1 -> {
                dict[slot].key = key
                dict[slot].value = value
            }
            dict[slot].key == key -> throw Exception("LZW, duplicate value")
            else -> throw Exception("LZW, table full")
        }
    }

    /**
     * Linear probing from key mod 4099, with negative keys starting at 0; returns the first empty
     * or matching slot, or the start slot after a full lap, which insertEntry reports as a full
     * table.
     */
    private fun findSlot(dict: Array<TableEntry>, key: Int): Int {
        var h = key % 4099
        if (h < 0) h = 0
        val start = h
        while (true) {
            if (dict[h].key == -1 || dict[h].key == key) break
            h = (h + 1) % 4099
            if (h == start) break
        }
        return h
    }

    /**
     * With no nibble pending, writes the top eight bits and keeps the low four; with one pending,
     * writes it above the code's top four bits, then the low byte. Codes 0x123, 0x456 give 0x12,
     * 0x34, 0x56. Returns the new pending flag.
     */
    private fun writeCode(code: Int, state: BitState, result: OutputBuffer): Boolean {
        if (state.nibbleFlag) {
            val low = code and 0xFF
            val high = (state.pendingNibble shl 4) + (code shr 8)
            result.bytes += high.toByte()
            result.bytes += low.toByte()
        } else {
            state.pendingNibble = code and 0x0F
            result.bytes += (code shr 4).toByte()
        }
        return !state.nibbleFlag
    }

    fun decode(compressed: ByteArray): ByteArray {
        val result = OutputBuffer()
        try {
            val dict = arrayOfNulls<DictEntry>(4096)
            val state = BitState()

            var nextCode = 256
            var code = readCode(compressed, state)
            if (code < 0) return result.bytes

            state.lastCode = 0
            state.codes[0] = code
            result.bytes += state.codes[0].toByte()
            var old = code

            while (true) {
                code = readCode(compressed, state)
                if (code < 0) break

                // The new entry is the previous string plus the first byte just emitted, left in
                // state.codes[state.lastCode].
                if (code < nextCode) {
                    emitString(dict, code, state, result)
                    if (nextCode < 4096) {
                        dict[nextCode] = DictEntry().apply {
                            prefix = old
                            suffix = state.codes[state.lastCode]
                        }
                        nextCode++
                    }
                } else {
                    dict[nextCode] = DictEntry().apply {
                        prefix = old
                        suffix = state.codes[state.lastCode]
                    }
                    nextCode++
                    emitString(dict, code, state, result)
                }
                old = code
            }
        } catch (_: Exception) {
            result.bytes = ByteArray(0)
        }
        return result.bytes
    }

    /**
     * Undoes writeCode: 0x12, 0x34 give 0x123 and keep nibble 4, then 4 with 0x56 gives 0x456.
     * Returns -1 at the end, so a padding nibble is never read; a lone byte where two are needed
     * throws.
     */
    private fun readCode(compressed: ByteArray, state: BitState): Int {
        if (state.position >= compressed.size) return -1
        val b0 = compressed[state.position++].toInt() and 0xFF
        val v = if (state.nibbleFlag) {
            (state.pendingNibble shl 8) + b0
        } else {
            val b1 = compressed[state.position++].toInt()
            val result = ((b0 and 0xFF) shl 4) + ((b1 and 0xFF) shr 4)
            state.pendingNibble = b1 and 0xFF and 0x0F
            result
        }
        state.nibbleFlag = !state.nibbleFlag
        return v
    }

    /**
     * Follows prefix links down to a byte, stacking suffixes in state.codes, then writes them in
     * reverse: code 258 = (65, 66) stacks 66, 65 and writes 65, 66, leaving the first byte at
     * state.codes[state.lastCode].
     */
    private fun emitString(dict: Array<DictEntry?>, code: Int, state: BitState, result: OutputBuffer) {
        var code = code
        state.lastCode = -1
        while (code >= 256) {
            state.codes[++state.lastCode] = dict[code]!!.suffix
            code = dict[code]!!.prefix
        }
        state.codes[++state.lastCode] = code

        for (i in state.lastCode downTo 0) {
            result.bytes += state.codes[i].toByte()
        }
    }

    private class DictEntry {
        var prefix: Int = 0
        var suffix: Int = 0
    }

    private class TableEntry {
        var key: Int = 0
        var value: Int = 0
    }

    private class BitState {
        var nibbleFlag = false
        var pendingNibble = -1
        var position = 0
        var lastCode = -1
        val codes = IntArray(4096)
    }

    private class OutputBuffer {
        var bytes = ByteArray(0)
    }
}
