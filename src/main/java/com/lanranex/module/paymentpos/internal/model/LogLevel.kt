package com.lanranex.module.paymentpos.internal.model

/** Internal log severity; a line is dispatched when its [severity] reaches the current level. */
internal enum class LogLevel(val severity: Int) {
    Verbose(0),
    Debug(1),
    Info(2),
    Error(3),
}
