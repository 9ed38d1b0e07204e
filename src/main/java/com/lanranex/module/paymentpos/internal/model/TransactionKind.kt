package com.lanranex.module.paymentpos.internal.model

/** Operation the caller asked for, mapped by name to the public TransactionType. */
internal enum class TransactionKind {
    SALE,
    REFUND,
    PREAUTHORIZATION,
    PREAUTHORIZATION_CONFIRMATION,
    PREAUTHORIZATION_SUBSTITUTION,
    REVERSAL,
    PREAUTHORIZATION_CANCELLATION,
}
