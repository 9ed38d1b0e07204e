/*
 * Builds a body of wait seconds and interval seconds, each zero-padded to four digits, followed by
 * a yyyyMMddHHmmss timestamp. Both counts stay 0 until their setters run.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.codec.formatDateTime
import kotlinx.datetime.LocalDateTime

internal class DateTimeMessage : OutgoingMessage("2000", true) {
    private var waitSeconds = 0
    private var intervalSeconds = 0
    private var timestamp: LocalDateTime? = null

    // The argument is ignored; a fixed value is used.
    fun setWaitDefault(value: Int) { waitSeconds = 20 }
    // The argument is ignored; a fixed value is used.
    fun setIntervalDefault(value: Int) { intervalSeconds = 60 }
    fun setTimestamp(value: LocalDateTime?) { timestamp = value }

    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(waitSeconds.toString().padStart(4, '0'))
        sb.append(intervalSeconds.toString().padStart(4, '0'))
        // With no timestamp set, the current time is stored here, so later builds of the same
        // message repeat that time.
        val ts = timestamp ?: Clock.now().also { timestamp = it }
        sb.append(formatDateTime(ts, "yyyyMMddHHmmss"))
        return sb.toString()
    }
}
