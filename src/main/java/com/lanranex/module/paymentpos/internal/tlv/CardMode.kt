package com.lanranex.module.paymentpos.internal.tlv

/** Card read mode the terminal reports in the first character of a card message. */
internal enum class CardMode(val code: String) {
    MAGSTRIPE("0"),
    CHIP("1"),
    MANUAL("2"),
    CONTACTLESS_CHIP("3"),
    CONTACTLESS_MAGSTRIPE("4");

    companion object {
        fun fromCode(code: String?): CardMode? = entries.firstOrNull { it.code == code }
    }
}
