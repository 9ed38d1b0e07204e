/*
 * TCP/IP session context with its kind fixed to TCPIP, plus address and port number.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.model.DeviceKind

class TcpipDeviceConfig(
    deviceId: String,
    val address: String,
    val portNumber: Int,
) : SessionContext(
    id = deviceId,
    type = DeviceKind.TCPIP,
)
