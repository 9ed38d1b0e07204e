package com.lanranex.module.paymentpos.internal.model

/** How the terminal read the card, mapped by name to the public ReadingType. */
internal enum class EntryMode(val code: String) {
    NONE(""),
    MAGSTRIPE("B"),
    MANUAL("M"),
    CHIP("C"),
    CONTACTLESS_CHIP("D"),
    CONTACTLESS_MAGSTRIPE("E"),
    NFC_CHIP("F"),
    NFC_MAGSTRIPE("G");

    companion object {
        fun fromCode(code: String?): EntryMode = entries.firstOrNull { it.code == code } ?: NONE
    }
}
