package com.lanranex.module.paymentpos.internal.errors

/** Why a parameter download failed. */
internal enum class ErrorInfo { UNABLE_TO_CONNECT, PERFORMING_PROTOCOL }
