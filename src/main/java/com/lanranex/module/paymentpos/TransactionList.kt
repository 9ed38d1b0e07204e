package com.lanranex.module.paymentpos

import kotlinx.datetime.LocalDateTime

/**
 * Transactions returned by the web API, with the newest date among them.
 */
class TransactionList {
    var maxDate: LocalDateTime? = null
    var transactions: List<TransactionResult>? = null
}
