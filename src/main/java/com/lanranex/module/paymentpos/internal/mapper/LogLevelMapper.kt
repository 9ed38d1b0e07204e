/*
 * Maps the internal LogLevel, imported under an alias to avoid the name clash, to the public
 * LogLevel of the same constant name.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.LogLevel
import com.lanranex.module.paymentpos.internal.model.LogLevel as InternalLogLevel

internal object LogLevelMapper {
    fun InternalLogLevel.toLogLevel() = LogLevel.valueOf(name)

    @JvmName("logLevelOf")
    fun toLogLevel(level: InternalLogLevel) = level.toLogLevel()
}
