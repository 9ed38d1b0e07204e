package com.lanranex.module.paymentpos.internal.tlv

/** Service of a financial request, one character. */
internal enum class ServiceType(val code: String) { MAGSTRIPE("0") }
