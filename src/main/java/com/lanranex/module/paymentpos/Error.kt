package com.lanranex.module.paymentpos

/**
 * An error reported to a listener: a numeric [code] and a readable [message].
 */
data class Error(val code: Int, val message: String)
