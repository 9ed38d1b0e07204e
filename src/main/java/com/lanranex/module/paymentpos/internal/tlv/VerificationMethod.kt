package com.lanranex.module.paymentpos.internal.tlv

/** Four-character signature format of a signature record. */
enum class VerificationMethod(val code: String) {
    NONE("0000"),
    SIGNATURE_DIGITALIZED("0001");

    companion object {
        fun fromCode(code: String): VerificationMethod = entries.firstOrNull { it.code == code } ?: NONE
    }
}
