package com.lanranex.module.paymentpos.internal.connection

/** One address of a host that BaseConnection tries in turn. */
internal data class HostEntry(val host: String, val port: Int)
