package com.lanranex.module.paymentpos.internal.tlv

/** Verification method code of a device id record. */
internal enum class KeyStatus(val code: String) {
    NONE(""),
    PIN("013"),
    CERTIFICATE("014");

    companion object {
        fun fromCode(code: String): KeyStatus = entries.firstOrNull { it.code == code } ?: NONE
    }
}
