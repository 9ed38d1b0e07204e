/*
 * Parses a 0100 card-data message in init from a fixed layout and can rebuild the payload from its
 * fields in onBeforeEncode. The layout is a 1-char mode, 2-digit PAN length and PAN, 3-char
 * merchant group, PIN flag, slot digit, 4-digit track length and TLV track, 4-char read code and
 * 30-char name. Only when the read type is ACCEPTED do a 6-char response code and a 21-char PIN
 * section follow, framed differently by protocol version, and the rest goes to readField.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.tlv.CardReadType
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.tlv.TlvMap
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder.SignatureParser
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.CharsetHolder
import io.ktor.utils.io.charsets.encodeToByteArray

internal class Message0100(
    payload: ByteArray,
    private val protocol : ProtocolVersion,
    processor: SessionContext?
) : DataMessage("0100", payload, processor) {

    companion object Defaults

    init{
        var cursor = 0
        // Each also reads at the old cursor and then advances it by the field width.
        cardModeCode = readString(cursor,1).also{ cursor++ }
        val panLength = readString(cursor,2).toInt().also{ cursor += 2 }
        // The cursor argument is evaluated before the also runs, so with length "16" at cursor 3
        // the PAN is read from 3 and cursor becomes 19.
        pan = readString(cursor,panLength.also{ cursor += panLength })
        merchantGroup = readString(cursor, 3).also{ cursor += 3 }
        // Only "1" counts as present; any other character gives false.
        pinPresent = readString(cursor, 1).also { cursor++} == "1"
        // toInt throws on a non-digit, which makes the factory return null.
        slotNumber = readString(cursor, 1).also { cursor++}.toInt()
        val trackLength = readString(cursor, 4).also{ cursor += 4 }.toInt()
        trackData = TlvMap(readString(cursor,trackLength.also { cursor += trackLength }))
        cardReadCode = readString(cursor, 4).also { cursor += 4 }
        cardholderName = readString(cursor, 30).also { cursor += 30 }

        if (cardRead == CardReadType.ACCEPTED) {
            responseCode = readString(cursor, 6).also { cursor += 6 }

            if (protocol >= ProtocolVersion.PUP_1_8_4) {
                // Newer protocol: card block and receipt block are each introduced by '@'
                cursor++
                val separatorIndex = PosMessage.indexOf(payload, '@'.code.toByte(), cursor)

                // 21 is 16 + 2 + 1 + 2, the width of issuerData, terminalInfo, the check digit and
                // sequenceNumber; with fewer characters before the next '@' the cursor jumps
                // straight to that '@'.
                if (separatorIndex - cursor >= 21){
                    issuerData = readString(cursor, 16).also { cursor += 16 }
                    terminalInfo = readString(cursor, 2).also { cursor += 2 }
                    // The single hex digit is prefixed with "000" to make two bytes, e.g. "A"
                    // becomes "000A", bytes 0x00 0x0A, which readShort turns into the short.
                    checkValue = readString(cursor, 1).also { cursor += 1 }.let {
                        PosMessage.readShort(PosMessage.hexToBytes("000${it}"))
                    }
                    sequenceNumber = readString(cursor, 2).also { cursor += 2 }
                }
                else
                    cursor = separatorIndex
                // Steps over the second '@' before the 2-char receipt data and 1-char terminal
                // code.
                cursor++
                receiptData = readString(cursor, 2).also { cursor += 2 }
                terminalCode = readString(cursor, 1).also { cursor += 1 }
            } else {
                // Without an '@' the separator is taken as the payload end, and the block is read
                // only if exactly 21 characters remain before it.
                val separatorIndex = PosMessage.indexOf(payload, '@'.code.toByte(), cursor).takeIf { it >= 0 } ?: payload.size
                if (separatorIndex - cursor == 21) {
                    issuerData = readString(cursor, 16).also { cursor += 16 }
                    terminalInfo = readString(cursor, 2).also { cursor += 2 }
                    checkValue = readString(cursor, 1).also { cursor += 1 }.let {
                        PosMessage.readShort(PosMessage.hexToBytes("000${it}"))
                    }
                    sequenceNumber = readString(cursor, 2).also { cursor += 2 }
                }
                else
                    cursor = separatorIndex
            }
            // Whatever follows is handed to ProcessingRules.parse through readField.
            readField(cursor)
        }
    }

    /**
     * Mirrors the init layout so a parsed message re-encodes with the fields loadFromResponse
     * replaced.
     */
    override fun onBeforeEncode() {
        payload = StringBuilder().apply{
            append(cardModeCode)
            // The PAN length is written in two characters via padLeft, or "00" when there is no
            // PAN.
            append(pan?.let { PosMessage.padLeft(it.length, 2, 0.toChar(), 2) } ?: "00")
            append(pan)
            append(merchantGroup)
            // Null and false both encode as "0".
            append(pinPresent.takeIf { it == true }?.let { "1" } ?: "0")
            append(slotNumber)

            val track = trackData?.serialize() ?: ""
            append(PosMessage.padLeft(track.length, 4, 0.toChar(), 2))
            append(track)
            append(cardReadCode)
            append(cardholderName)

            if (cardRead == CardReadType.ACCEPTED) {
                append(responseCode)
                if (protocol >= ProtocolVersion.PUP_1_8_4) {
                    append("@")
                    append(issuerData?: "")
                    append(terminalInfo ?: "")
                    // substring(3) drops the leading three hex digits, reversing the "000" prefix
                    // added when parsing.
                    append(checkValue?.let { PosMessage.toHex(SignatureParser.toBytes(it)) }?.substring(3) ?: "")
                    append(sequenceNumber ?: "")
                    append("@")
                    append(receiptData ?: "")
                    append(terminalCode ?: "")
                } else {
                    append(issuerData ?: "")
                    append(terminalInfo ?: "")
                    append(checkValue?.let { PosMessage.toHex(SignatureParser.toBytes(it)) }?.substring(3) ?: "")
                    append(sequenceNumber ?: "")
                }
            }
        }.toString().let { text ->
            val charset = CharsetHolder.getCharset()
            // UTF-8 uses String.encodeToByteArray; other charsets go through a new encoder from
            // the charset.
            if (charset == Charsets.UTF_8) text.encodeToByteArray()
            else charset.newEncoder().encodeToByteArray(text, 0, text.length)
        }
    }
}
