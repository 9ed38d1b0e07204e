package com.lanranex.module.paymentpos.internal.model

/** Kind of refund: a plain one (credit note) or one that refers to an earlier sale. */
internal enum class RefundType { STANDARD, REFERENCED }
