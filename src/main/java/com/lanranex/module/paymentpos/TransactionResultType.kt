package com.lanranex.module.paymentpos

/** Outcome of a transaction. */
enum class TransactionResultType { ACCEPTED, DENIED }
