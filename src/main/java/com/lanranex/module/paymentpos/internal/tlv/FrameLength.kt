package com.lanranex.module.paymentpos.internal.tlv

/** Width of the length field of a frame header, by protocol version. */
internal enum class FrameLength(private val digits: Int) {
    STANDARD_LENGTH(4),
    EXTRA_LENGTH(6);

    fun length(): Int = digits
}
