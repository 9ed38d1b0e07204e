package com.lanranex.module.paymentpos.internal.tlv

/** Card medium the terminal reports, one character. */
internal enum class CardMediaType(val code: String) {
    MAGSTRIPE("0"),
    CHIP("1"),
    CONTACTLESS_CHIP("2"),
    CONTACTLESS_MAGSTRIPE("3");

    companion object {
        fun fromCode(code: String?): CardMediaType? = entries.firstOrNull { it.code == code }
    }
}
