package com.lanranex.module.paymentpos.internal.types

/** Whether the terminal's protocol supports the extended fields, one character. */
internal enum class SupportLevel(val code: String) { NOT_SUPPORTED("0"), SUPPORTED("1") }
