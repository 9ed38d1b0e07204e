package com.lanranex.module.paymentpos.internal.tlv

/** Contactless tap outcome derived from EMV tag 9F6E. */
internal enum class TapStatus { NONE, TAP_CHIP, TAP_REPEAT }
