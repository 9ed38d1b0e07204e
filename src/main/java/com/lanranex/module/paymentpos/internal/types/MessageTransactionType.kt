package com.lanranex.module.paymentpos.internal.types

/** Transaction code the host understands, written and read as one raw byte. */
internal enum class MessageTransactionType(val code: Int) {
    SALE(1),
    REFUND(2),
    PREAUTHORIZATION(3),
    PREAUTHORIZATION_CONFIRMATION(4),
    PREAUTHORIZATION_SUBSTITUTION(5),
    REVERSAL(6),
    PREAUTHORIZATION_CANCELLATION(7),
    ECO(8),
    PUP(9);

    companion object {
        fun fromCode(code: Byte): MessageTransactionType = entries.first { it.code == code.toInt() }
    }
}
