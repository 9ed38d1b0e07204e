package com.lanranex.module.paymentpos.internal.update

import com.lanranex.module.paymentpos.internal.errors.ErrorInfo

/** Update result carrying an error. */
internal data class UpdateResultError(private val error: ErrorInfo) : HostResult()
