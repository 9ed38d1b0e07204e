package com.lanranex.module.paymentpos.internal.tlv

/** Whether a card was read normally or by magstripe fallback after a chip failure. */
internal enum class ProcessingType(val code: String) {
    NORMAL("0"),
    FALLBACK("1");

    companion object {
        fun fromCode(code: String?): ProcessingType? = entries.firstOrNull { it.code == code }
    }
}
