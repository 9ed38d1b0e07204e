/*
 * Parses an advice message (code 0320) from its raw bytes in the init block. It reads fixed-width
 * fields in order and advances a running offset past each one. The data and extra blocks each
 * carry their own four-digit length prefix, and parsing stops at terminalSequence without calling
 * parseAdditionalData.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal class AdviceRequest(data: ByteArray, transactionInfo: SessionContext?) : DataMessage(
    messageCode = "0320",
    data = data,
    transactionInfo = transactionInfo
) {

    init {
        statusCode = readField(0, 1)
        formatCode = readField(1, 1)
        hasSecondaryData = readField(2, 1) == "1"
        transmissionFlag = readField(3, 1)
        // Two-digit body length: with j = 10 the body spans positions 6 to 15, and the offset
        // starts at 16.
        val j = readField(4, 2).toInt()
        body = readField(6, j)
        var offset = j + 6

        posGroup = readField(offset, 3)
        offset += 3
        isPinPad = readField(offset, 1) == "1"
        offset++
        counter = readField(offset, 1).toInt()
        offset++

        val dl = readField(offset, 4).toInt()
        offset += 4
        dataBlock = readField(offset, dl)
        offset += dl

        val xl = readField(offset, 4).toInt()
        offset += 4
        extraBlock = readField(offset, xl)
        offset += xl

        resultCode = readField(offset, 4)
        offset += 4
        traceCode = readField(offset, 6)
        offset += 6
        responseCode = readField(offset, 2)
        offset += 2
        terminalSequence = readField(offset, 2)
    }

}
