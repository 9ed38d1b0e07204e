/*
 * Keeps one coroutine timer per key: schedule launches a wait on TimeoutScope that calls the
 * listener with the key at the deadline, and cancel or cancelAll stops pending timers.
 */
package com.lanranex.module.paymentpos.internal.events

import com.lanranex.module.paymentpos.internal.model.LogLevel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class TimeoutManager(private val listener: TimeoutListener) {

    interface TimeoutListener {
        fun onTimeout(key: String)
    }

    private val jobs = HashMap<String, Job>()

    fun schedule(key: String, timeoutSeconds: Int) {
        // Rescheduling an existing key replaces its timer instead of running two.
        cancel(key)

        val job = TimeoutScope.get().launch {
            try {
                withTimeout(timeoutSeconds * 1000L) {
                    // Suspend the coroutine indefinitely until canceled or timeout
                    awaitCancellation()
                }
            } catch (e: TimeoutCancellationException) {
                // TimeoutCancellationException is a CancellationException, so this clause must
                // stay before the general one to reach the listener.
                listener.onTimeout(key)
            } catch (e: CancellationException) {
                // Silent cancellation
            } catch (e: Exception) {
                Logger.log(LogLevel.Error, "TimeoutHandler error in $key: ${e.message}")
            }
        }

        jobs[key] = job
    }

    fun cancel(key: String) {
        jobs[key]?.cancel()
        jobs.remove(key)
    }

    fun cancelAll() {
        // Keys are copied first because cancel removes entries from the map being iterated.
        jobs.keys.toList().forEach { cancel(it) }
    }
}
