package com.lanranex.module.paymentpos.internal.model

/** State of a terminal connection. */
enum class ConnectionState { Disconnected, Connecting, Connected, Disconnecting }
