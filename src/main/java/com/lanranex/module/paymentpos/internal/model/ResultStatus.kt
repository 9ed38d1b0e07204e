package com.lanranex.module.paymentpos.internal.model

/** Internal outcome, mapped by name to the public TransactionResultType. */
internal enum class ResultStatus { ACCEPTED, DENIED }
