package com.lanranex.module.paymentpos.internal.model

/** Names of the extra parameters that the ticket builders read. */
internal enum class TicketParameter { LANGUAGE }
