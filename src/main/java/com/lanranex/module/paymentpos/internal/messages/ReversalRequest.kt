/*
 * Parses a reversal request (code 0400) in init. Its header is only the transmission flag and a
 * two-digit body length, so the body starts at position 3. From the group code on, the fields
 * follow the advice message's order, ending at terminalSequence.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal class ReversalRequest(data: ByteArray, transactionInfo: SessionContext?) : DataMessage(
    messageCode = "0400",
    data = data,
    transactionInfo = transactionInfo
) {

    init {
        transmissionFlag = readField(0, 1)
        // With j = 5 the body covers positions 3 to 7, and the group code starts at 8.
        val j = readField(1, 2).toInt()
        body = readField(3, j)
        var offset = j + 3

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
