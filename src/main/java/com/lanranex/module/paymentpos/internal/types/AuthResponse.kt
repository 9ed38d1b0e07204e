package com.lanranex.module.paymentpos.internal.types

/** Host decision, read as one raw byte of the transaction record. */
enum class AuthResponse(val code: Byte) {
    DENIED(0),
    ACCEPTED(1);

    companion object {
        fun fromCode(code: Byte): AuthResponse = entries.firstOrNull { it.code == code } ?: DENIED
    }
}
