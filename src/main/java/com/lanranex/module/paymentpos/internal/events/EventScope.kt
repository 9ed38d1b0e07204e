package com.lanranex.module.paymentpos.internal.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Scope on which listener callbacks run; a failing callback does not cancel the others. */
internal object EventScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun get(): CoroutineScope = scope
}
