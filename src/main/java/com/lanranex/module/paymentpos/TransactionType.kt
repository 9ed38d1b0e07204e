/*
 * Seven constants with no fields; adding new ones at the end keeps the ordinals of the existing
 * ones unchanged.
 */
package com.lanranex.module.paymentpos

/** Kind of transaction. */
enum class TransactionType {
    SALE,
    REFUND,
    PREAUTHORIZATION,
    PREAUTHORIZATION_CONFIRMATION,
    PREAUTHORIZATION_SUBSTITUTION,
    REVERSAL,
    PREAUTHORIZATION_CANCELLATION
}
