package com.lanranex.module.paymentpos.internal.model

/** Yes/no flag written as one raw byte in the card data record. */
enum class Status(val code: Int) { NO(0), YES(1) }
