package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.codec.PosMessage

/** 0060: result of the PIN entry, the same tail as an accepted 0100. */
internal class PinEntryResult(payload: ByteArray) : Message("0060", payload) {
    val responseCode: String = readString(0, 6)
    val issuerData: String = readString(6, 16)
    val terminalInfo: String = readString(22, 2)
    val checkValue: Short = PosMessage.readShort(PosMessage.hexToBytes("000${readString(24, 1)}"))
    val sequenceNumber: String = readString(25, 2)
}

/** 2012: signature data the terminal sends after a signature request. */
internal class SignatureInfo(payload: ByteArray) : Message("2012", payload)

/** 2011. */
internal class Message2011(payload: ByteArray) : Message("2011", payload)

/** 2013. */
internal class Message2013(payload: ByteArray) : Message("2013", payload)

/** 4011. */
internal class Message4011(payload: ByteArray) : Message("4011", payload)

/** 4012: acknowledgement of a parameter block. */
internal class TransferEvent(payload: ByteArray) : Message("4012", payload)

/** 4910. */
internal class Message4910(payload: ByteArray) : Message("4910", payload)

/** 3010: answer to the protocol message. */
internal class UpdateResponse(payload: ByteArray) : Message("3010", payload)

/** 6002: card position. */
internal class CardPositionEvent(payload: ByteArray) : Message("6002", payload)

/** 1010: error on the terminal. */
internal class ErrorEvent(payload: ByteArray) : Message("1010", payload) {
    val code: String = readString(0, 4)
    val text: String = readString(4, length - 4)
}

/** 1011: wait message to display. */
internal class WaitEvent(payload: ByteArray) : Message("1011", payload) {
    val text: String = readString(0, length)
}

/** 1012: currency conversion message to display. */
internal class CurrencyEvent(payload: ByteArray) : Message("1012", payload) {
    val text: String = readString(0, length)
}

/** 1013: card read message to display. */
internal class ReadEvent(payload: ByteArray) : Message("1013", payload) {
    val text: String = readString(0, length)
}

/** 1014: authorization message to display. */
internal class AuthEvent(payload: ByteArray) : Message("1014", payload) {
    val text: String = readString(0, length)
}

/** 0080. */
internal class Message0080(payload: ByteArray) : Message("0080", payload)
