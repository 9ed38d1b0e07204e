/*
 * Converts TransactionKind and TransactionType by constant name via valueOf, which throws
 * IllegalArgumentException for a name absent from the target; only the internal-to-public
 * direction has an extension form.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionType
import com.lanranex.module.paymentpos.internal.model.TransactionKind

internal object TransactionTypeMapper {
    fun toTransactionType(type: TransactionKind): TransactionType = TransactionType.valueOf(type.name)
    fun toKind(type: TransactionType): TransactionKind = TransactionKind.valueOf(type.name)

    @JvmName("transactionTypeOf")
    fun TransactionKind.toTransactionType(): TransactionType = toTransactionType(this)
}
