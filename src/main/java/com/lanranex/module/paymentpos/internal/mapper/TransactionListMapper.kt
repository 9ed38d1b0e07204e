/*
 * Converts an internal TransactionListInfo into the public TransactionList, keeping its maxDate
 * and mapping each transaction through TransactionResultMapper.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionList
import com.lanranex.module.paymentpos.internal.mapper.TransactionResultMapper.toResult
import com.lanranex.module.paymentpos.internal.transaction.TransactionListInfo

internal object TransactionListMapper {
    fun TransactionListInfo.toTransactionList() = TransactionList().apply {
        this.maxDate = this@toTransactionList.maxDate
        // A null list stays null, and an empty one becomes an empty list, with order kept.
        transactions = this@toTransactionList.transactions?.map { it.toResult() }
    }

    @JvmName("transactionListOf")
    fun toTransactionList(info: TransactionListInfo) = info.toTransactionList()
}
