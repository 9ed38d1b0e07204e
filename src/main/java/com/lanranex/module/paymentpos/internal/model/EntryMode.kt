package com.lanranex.module.paymentpos.internal.model

/** How the terminal read the card, mapped by name to the public ReadingType. */
internal enum class EntryMode {
    NONE,
    MAGSTRIPE,
    MANUAL,
    CHIP,
    CONTACTLESS_CHIP,
    CONTACTLESS_MAGSTRIPE,
    NFC_CHIP,
    NFC_MAGSTRIPE,
}
