/*
 * Parses a financial request (code 0200) in init and, through build, creates one from another
 * DataMessage. Its header lacks the secondary-data and transmission flags and the three-character
 * group code, so the body length sits at position 2. build serializes the source message's fields,
 * using defaults for missing ones, and passes the string to the constructor, so init parses it
 * immediately.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.tlv.ProcessingType
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.tlv.ServiceType
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.CharsetHolder
import com.lanranex.module.paymentpos.internal.util.padLeft
import io.ktor.utils.io.core.toByteArray

internal class FinancialRequest(data: ByteArray, version: ProtocolVersion, transactionInfo: SessionContext?) : DataMessage(
    messageCode = "0200",
    data = data,
    transactionInfo = transactionInfo
) {

    init {
        statusCode = readField(0, 1)
        formatCode = readField(1, 1)
        val j = readField(2, 2).toInt()
        body = readField(4, j)
        // The body begins at 4, so with j = 8 the next field starts at 12.
        var offset = j + 4

        isPinPad = readField(offset, 1) == "1"
        offset++
        counter = readField(offset, 1).toInt()
        offset++

        val al = readField(offset, 4).toInt()
        offset += 4
        auxBlock = readField(offset, al)
        offset += al
        systemCode = readField(offset, 4)
        offset += 4
        terminalCode = readField(offset, 5)
        offset += 5
        if (isB23 == true) {
            traceCode = readField(offset, 6)
            offset += 6
        }
        // PUP_1_8_4 adds a response code and a terminal sequence of two characters each.
        if (version >= ProtocolVersion.PUP_1_8_4) {
            responseCode = readField(offset, 2)
            offset += 2
            terminalSequence = readField(offset, 2)
            offset += 2
        }
        // The value returned by parseAdditionalData is used as the position where the optional
        // extra data begins.
        var end = parseAdditionalData(offset)
        if (isB23 == true) {
            // Skips one character, then reads a three-digit length and that many characters into
            // extraData.
            end++
            val il = readField(end, 3).toInt()
            end += 3
            extraData = readField(end, il)
        }
    }

    companion object {
        /**
         * Builds a financial operation request for sending
         */
        fun build(request: DataMessage, version: ProtocolVersion, transactionInfo: SessionContext): FinancialRequest {
            val result = buildString {
                // Missing codes fall back to NORMAL and MAGSTRIPE so each field keeps its place.
                append(request.processingCode ?: ProcessingType.NORMAL.code)
                append(request.serviceType ?: ServiceType.MAGSTRIPE.code)
                append(request.cardNumber?.length?.padLeft(2) ?: "00")
                append(request.cardNumber.orEmpty())
                append(if (request.isB23 == true) "1" else "0")
                append(request.specialFlag ?: "0")
                append(request.accountData?.length?.padLeft(4) ?: "0000")
                append(request.accountData.orEmpty())
                append(request.reasonCode ?: "0000")
                // The default keeps the five-character width when no placeholder code is set.
                append(request.placeholderCode ?: "XXXXX")
                append(request.extraCode.orEmpty())
                if (version >= ProtocolVersion.PUP_1_8_4) {
                    append(request.cardSequence ?: "00")
                    // Two spaces keep the field width when no sequence is known.
                    append(request.terminalSequence ?: "  ") // 2 Byte
                }
                // The optional section is "A", a three-digit length and the text, so "XYZ" becomes
                // "A003XYZ". It is left out entirely when additionalData is null.
                request.additionalData?.let {
                    append("A")
                    append(it.length.padLeft(3))
                    append(it)
                }
            }
            return FinancialRequest(
                data = result.toByteArray(CharsetHolder.charset),
                version = version,
                transactionInfo = transactionInfo
            )
        }
    }

}
