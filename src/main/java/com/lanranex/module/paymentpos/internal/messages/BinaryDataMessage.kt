/*
 * Builds a binary body: a text header with two values padded to width 3 and the payload length
 * padded to width 8, converted with CharsetHolder's charset, then the payload bytes unchanged.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.transaction.CharsetHolder
import com.lanranex.module.paymentpos.internal.util.padLeft
import io.ktor.utils.io.core.toByteArray

internal class BinaryDataMessage : OutgoingMessage("4002", true, maxFrameLength = 20) {
    private var firstValue = 0
    private var secondValue = 0
    private var payload = ByteArray(0)

    fun setFirstValue(value: Int) { firstValue = value }
    fun setSecondValue(value: Int) { secondValue = value }
    fun setPayload(data: ByteArray) { payload = data }

    override fun encodeBody(): ByteArray {
        val sb = StringBuilder()
        sb.append(firstValue.padLeft(3))
        sb.append(secondValue.padLeft(3))
        // The length counts payload bytes, so a 5-byte payload puts 5, padded to width 8, in the
        // header.
        sb.append(payload.size.padLeft(8))
        val header = sb.toString().toByteArray(CharsetHolder.get())
        return header + payload
    }
}
