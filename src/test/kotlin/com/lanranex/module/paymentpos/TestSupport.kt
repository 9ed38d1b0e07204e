package com.lanranex.module.paymentpos

import org.junit.jupiter.api.Assertions.fail

/** Polls [condition] until it holds or [timeoutMs] passes. */
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (condition()) return
        Thread.sleep(20)
    }
    fail<Unit>("condition not met within $timeoutMs ms")
}
