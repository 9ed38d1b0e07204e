package com.lanranex.module.paymentpos

/** How the terminal is connected. */
enum class DeviceType { TCPIP, SERIAL }
