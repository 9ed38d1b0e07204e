package com.lanranex.module.paymentpos.internal.types

/** Contactless tap level of the card data record, one character. */
enum class Level(val code: String) { NONE("0"), TAP_CHIP("1"), TAP_REPEAT("2"), TAP_WITH_PIN("3") }
