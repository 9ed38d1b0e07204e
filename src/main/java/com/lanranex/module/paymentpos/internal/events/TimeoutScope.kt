/*
 * Keeps a single process-wide coroutine scope and returns it from get.
 */
package com.lanranex.module.paymentpos.internal.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Scope on which TimeoutManager's timers run. */
internal object TimeoutScope {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun get(): CoroutineScope = scope
}
