package com.lanranex.module.paymentpos.internal.types

/** Why a chip operation failed, written as one raw byte of the EMV record. */
enum class ErrorType(val code: Int) { NONE(0), CHIP_ERROR(1), TERMINAL_ERROR(2), ERRONEOUS_CRYPTOGRAM(3) }
