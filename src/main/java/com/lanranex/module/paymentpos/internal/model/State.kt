package com.lanranex.module.paymentpos.internal.model

/** Mode byte of the card data record sent to the host. */
enum class State(val code: String) { NONE("0") }
