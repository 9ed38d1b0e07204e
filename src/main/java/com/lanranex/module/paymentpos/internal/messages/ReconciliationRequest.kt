/*
 * Parses a reconciliation request (code 0300) in init from the common header, the group, PIN-pad
 * and counter fields, and one length-prefixed extra block. The layout depends on version.
 * PUP_1_8_4 adds a TLV track block, a result code and trailing sequence, response and marker
 * fields. Older versions get an ACCEPTED result code without reading one.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.tlv.CardMediaType
import com.lanranex.module.paymentpos.internal.tlv.CardReadType
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.tlv.TlvMap
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal class ReconciliationRequest(data: ByteArray, version: ProtocolVersion, transactionInfo: SessionContext?) : DataMessage(
    messageCode = "0300",
    data = data,
    transactionInfo = transactionInfo
) {

    init {
        statusCode = readField(0, 1)
        formatCode = readField(1, 1)
        hasSecondaryData = readField(2, 1) == "1"
        transmissionFlag = readField(3, 1)
        val j = readField(4, 2).toInt()
        body = readField(6, j)
        var offset = j + 6

        posGroup = readField(offset, 3)
        offset += 3
        isPinPad = readField(offset, 1) == "1"
        offset++
        counter = readField(offset, 1).toInt()
        offset++

        val xl = readField(offset, 4).toInt()
        offset += 4
        extraBlock = readField(offset, xl)
        offset += xl

        if (version >= ProtocolVersion.PUP_1_8_4) {
            val tl = readField(offset, 4).toInt()
            offset += 4
            trackData = TlvMap(readField(offset, tl))
            offset += tl
            resultCode = readField(offset, 4)
            offset += 4
        } else {
            // Older layouts carry no result code, so it is set instead of read.
            resultCode = CardReadType.ACCEPTED.code
        }

        // The trace code is always read here, unlike the isB23-gated reads in the other messages.
        traceCode = readField(offset, 6)
        offset += 6

        if (cardMediaType == CardMediaType.CONTACTLESS_CHIP ||
            cardMediaType == CardMediaType.CHIP) {
            // chip data is read but not kept
            val rtl = if (version >= ProtocolVersion.PUP_1_8_4) 32 else 14
            readField(offset, rtl)
            offset += rtl
        }

        if (version >= ProtocolVersion.PUP_1_8_4) {
            terminalSequence = readField(offset, 2)
            offset += 2
            // Skips one character between the sequence and the response code.
            offset++
            responseCode = readField(offset, 2)
            offset += 2
            marker = readField(offset, 1)
            offset++
        }

        parseAdditionalData(offset)
    }

}
