/*
 * Builds a public Error from a DeviceError's code and the text returned by its message function.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.Error
import com.lanranex.module.paymentpos.internal.model.DeviceError

internal object ErrorMapper {
    fun DeviceError.toError() = Error(code, message())

    @JvmName("errorOf")
    fun toError(error: DeviceError) = error.toError()
}
