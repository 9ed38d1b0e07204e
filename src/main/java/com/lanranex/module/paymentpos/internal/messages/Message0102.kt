/*
 * Parses a 0102 message with the same leading layout as 0100: mode, PAN, merchant group, PIN flag,
 * slot, track TLV, read code and 30-char name. It reads nothing after the name and has no
 * onBeforeEncode override, so loadFromResponse leaves its payload unchanged.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.tlv.TlvMap
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal class Message0102(
    payload: ByteArray,
    processor: SessionContext?
) : DataMessage("0102", payload, processor) {

    companion object Defaults

    init{
        var cursor = 0
        cardModeCode = readString(cursor, 1).also { cursor += 1 }
        val panLength = readString(cursor, 2).toInt().also{ cursor += 2 }
        pan = readString(cursor, panLength.also{ cursor += panLength })
        merchantGroup = readString(cursor, 3).also { cursor += 3 }
        pinPresent = readString(cursor, 1).also { cursor++ } == "1"
        slotNumber = readString(cursor, 1).also { cursor++ }.toInt()

        // Four-digit track length; a non-numeric value throws, so the factory returns null.
        val second = readString(cursor, 4).also { cursor += 4 }.toInt()
        trackData = TlvMap(readString(cursor, second.also { cursor += second }))

        cardReadCode = readString(cursor, 4).also { cursor += 4 }
        cardholderName = readString(cursor, 30).also { cursor += 30 }
    }
}
