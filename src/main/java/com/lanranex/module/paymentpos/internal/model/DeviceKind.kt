package com.lanranex.module.paymentpos.internal.model

/** Connection kind of a session, mapped by name to the public DeviceType. */
enum class DeviceKind { TCPIP, SERIAL }
