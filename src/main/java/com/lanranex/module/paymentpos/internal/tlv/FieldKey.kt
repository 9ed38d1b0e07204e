package com.lanranex.module.paymentpos.internal.tlv

/** Proprietary fields exchanged with the terminal after the '@' of a message. */
enum class FieldKey { DONATIONS, UI_LANGUAGE }
