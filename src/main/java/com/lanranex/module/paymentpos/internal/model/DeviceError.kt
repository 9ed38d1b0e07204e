package com.lanranex.module.paymentpos.internal.model

/** Errors reported to the listeners, mapped to the public Error with their [code] and text. */
internal enum class DeviceError(val code: Int, private val text: String) {
    ;

    fun message(): String = text
}
