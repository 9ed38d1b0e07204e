/*
 * Turns a public Device into the internal session configuration for its connection type. TCP/IP
 * devices keep name, address and port, and serial devices keep name and port.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.Device
import com.lanranex.module.paymentpos.DeviceSerial
import com.lanranex.module.paymentpos.DeviceTcpip
import com.lanranex.module.paymentpos.internal.transaction.SerialDeviceConfig
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.TcpipDeviceConfig

internal object DeviceMapper {
    /**
     * Any other Device subclass maps to null, so callers must handle a missing configuration.
     */
    fun Device.toDeviceConfig(): SessionContext? = when (this) {
        is DeviceTcpip -> TcpipDeviceConfig(
            this.name,
            ipAddress,
            port
        )

        is DeviceSerial -> SerialDeviceConfig(
            this.name,
            commPort
        )

        else -> null
    }

    @JvmName("deviceConfigOf")
    fun toDeviceConfig(device: Device): SessionContext? = device.toDeviceConfig()
}
