/*
 * Converts the internal DeviceKind to the public DeviceType by constant name, so both need
 * identical names.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.DeviceType
import com.lanranex.module.paymentpos.internal.model.DeviceKind

internal object DeviceTypeMapper {
    fun DeviceKind.toDeviceType() = DeviceType.valueOf(name)

    @JvmName("deviceTypeOf")
    fun toDeviceType(kind: DeviceKind) = kind.toDeviceType()
}
