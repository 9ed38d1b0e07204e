/*
 * Serial-port session context with its kind fixed to SERIAL, plus the port name.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.model.DeviceKind

class SerialDeviceConfig(
    deviceId: String,
    val portName: String,
) : SessionContext(
    id = deviceId,
    type = DeviceKind.SERIAL,
)
