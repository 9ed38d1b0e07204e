package com.lanranex.module.paymentpos.internal.update

import kotlinx.datetime.LocalDateTime

/** Update result carrying a date and time. */
internal data class UpdateResultDatetime(val dateTime: LocalDateTime) : HostResult()
