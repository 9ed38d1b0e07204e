package com.lanranex.module.paymentpos.internal.model

/** Which copy of a ticket is built. */
internal enum class ReceiptRequest { COMMERCE, CARDHOLDER }
