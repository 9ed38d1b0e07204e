package com.lanranex.module.paymentpos.internal.transaction

import kotlinx.datetime.LocalDateTime

/** Transactions read from the web API, with the newest date among them. */
internal class TransactionListInfo(val maxDate: LocalDateTime?, val transactions: List<Transaction>?)
