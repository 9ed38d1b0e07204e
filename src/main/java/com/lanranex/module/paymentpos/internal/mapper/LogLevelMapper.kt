package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.LogLevel
import com.lanranex.module.paymentpos.internal.model.LogLevel as LogLevel2

internal object LogLevelMapper {
    fun LogLevel2.toLogLevel() = LogLevel.valueOf(name)

    @JvmName("logLevelOf")
    fun toLogLevel(level: LogLevel2) = level.toLogLevel()
}
