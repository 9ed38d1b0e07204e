package com.lanranex.module.paymentpos.internal.tlv

/** Whether a field travels from the terminal (IN) or to it (OUT). */
enum class Direction { IN, OUT }
