package com.lanranex.module.paymentpos.internal.types

/** How the authorization request reaches the host, written as one raw byte. */
internal enum class EntryMode(val code: Int) { PHYSICAL(1) }
