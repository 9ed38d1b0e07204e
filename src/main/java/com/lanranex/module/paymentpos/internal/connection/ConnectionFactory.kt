/*
 * Chooses a connection from the runtime type of the session config: serial configs get a
 * SerialConnection and TCP/IP configs get a TcpConnection.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.transaction.SerialDeviceConfig
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.TcpipDeviceConfig

internal object ConnectionFactory {
    fun create(config: SessionContext): DeviceConnection {
        // Any other SessionContext subtype throws UnsupportedOperationException, so a new config
        // type needs its own branch here.
        return when (config) {
            is SerialDeviceConfig -> SerialConnection(config)
            is TcpipDeviceConfig -> TcpConnection(config)
            else -> throw UnsupportedOperationException()
        }
    }
}
