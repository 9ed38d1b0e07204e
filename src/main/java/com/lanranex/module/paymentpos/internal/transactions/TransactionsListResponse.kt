/*
 * Transaction list reply: data is nullable, and when present it holds the transactions and an
 * optional maxDate kept as text rather than parsed.
 */
package com.lanranex.module.paymentpos.internal.transactions

import com.lanranex.module.paymentpos.TransactionResult
import kotlinx.serialization.Serializable

@Serializable
internal data class TransactionsListResponse(
    private val message: String,
    val data: TransactionsListResponseData?,
) {
    @Serializable
    internal data class TransactionsListResponseData(
        val maxDate: String?,
        val transactions: List<TransactionResult>,
    )
}
