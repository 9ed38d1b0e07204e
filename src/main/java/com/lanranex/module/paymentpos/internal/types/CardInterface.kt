package com.lanranex.module.paymentpos.internal.types

/** Card interface as the host records it, one character. */
enum class CardInterface(val code: String) {
    NONE("0"),
    MAGSTRIPE("1"),
    MANUAL_PRESENT("2"),
    CHIP("3"),
    CONTACTLESS_CHIP("4"),
    CONTACTLESS_MAGSTRIPE("5"),
    NFC_CHIP("6"),
    NFC_MAGSTRIPE("7");

    companion object {
        fun fromCode(code: String): CardInterface = entries.firstOrNull { it.code == code } ?: NONE
    }
}
