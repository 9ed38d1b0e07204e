package com.lanranex.module.paymentpos.internal.types

/** How the host is asked to authorize, written as one raw byte. */
internal enum class AuthMethod(val code: Int) { ONLINE(1), QUESTION(2) }
