package com.lanranex.module.paymentpos.internal.tlv

/** Four-character result of a card read or of the terminal's own decision. */
internal enum class CardReadType(val code: String) {
    ACCEPTED("0000"),
    DENIED("0001"),
    CANCELLED("0002"),
    CARD_EXTRACTED("0003"),
    INVALID_CARD("0004"),
    INCORRECT_APPLICATION("0005");

    companion object {
        fun fromCode(code: String?): CardReadType = entries.firstOrNull { it.code == code } ?: DENIED
    }
}
