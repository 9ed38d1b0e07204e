package com.lanranex.module.paymentpos.internal.defaults

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock as SystemClock

/** Local date and time of this machine, read on every call. */
object Clock {
    fun now(): LocalDateTime = SystemClock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

    fun currentDateTime(): LocalDateTime = now()

    /** Today at midnight. */
    fun today(): LocalDateTime = now().date.atStartOfDayIn(TimeZone.currentSystemDefault()).toLocalDateTime(TimeZone.currentSystemDefault())

    /** The time of day as "HH:mm:ss". */
    fun currentTime(): String = now().time.toString().substring(0, 8)

    /** Seconds since the epoch. */
    fun timestamp(): Long = SystemClock.System.now().epochSeconds
}
