package com.lanranex.module.paymentpos.internal.tlv

/** Two-byte markers that open and close a frame: DLE STX, DLE ETX, and DLE ETB when more parts follow. */
internal enum class FrameMarker(private val second: ControlCode) {
    FRAME_START(ControlCode.STX),
    FRAME_END(ControlCode.ETX),
    PARTIAL_FRAME_END(ControlCode.ETB);

    fun bytes(): ByteArray = byteArrayOf(ControlCode.DLE.value, second.value)
}
