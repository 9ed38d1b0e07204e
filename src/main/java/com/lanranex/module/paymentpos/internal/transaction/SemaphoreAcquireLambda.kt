package com.lanranex.module.paymentpos.internal.transaction

import kotlinx.coroutines.CoroutineScope

/** Waits until the owner's semaphore is acquired, then reports success. */
internal class SemaphoreAcquireLambda(private val owner: TransactionStateMachine) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // Suspends until a permit is free; the permit stays held after returning, and the result
        // is never false.
        TransactionStateMachine.getMutex(this@SemaphoreAcquireLambda.owner).acquire()

        return true
    }
}
