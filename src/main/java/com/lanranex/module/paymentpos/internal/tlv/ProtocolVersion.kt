package com.lanranex.module.paymentpos.internal.tlv

/** Version of the terminal protocol, ordered from oldest to newest. */
internal enum class ProtocolVersion(val code: String) {
    PUP_1_6("16"),
    PUP_1_8_4("184");

    companion object {
        fun fromCode(code: String): ProtocolVersion = entries.first { it.code == code }
    }
}
