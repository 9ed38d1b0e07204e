package com.lanranex.module.paymentpos.internal.tlv

/** Control bytes of the terminal frame protocol. */
internal enum class ControlCode(val value: Byte) {
    STX(0x02),
    ETX(0x03),
    DLE(0x10),
    ETB(0x17),
}
