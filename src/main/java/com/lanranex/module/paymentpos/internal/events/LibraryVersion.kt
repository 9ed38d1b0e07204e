package com.lanranex.module.paymentpos.internal.events

/** Name and version of this library, and the trace number of its host requests. */
internal object LibraryVersion {
    const val version = "1.0.0"

    private var traceNumber = 0

    fun name(): String = "paymentpos"

    /** Next system trace audit number, six digits, starting over after 999999. */
    @Synchronized
    fun stan(): String {
        traceNumber = traceNumber % 999999 + 1
        return traceNumber.toString().padStart(6, '0')
    }
}
