/*
 * Builds the body of an outgoing message with code "4001" from three fixed fields and two counters
 * that callers set before the body is built.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.util.padLeft

internal class SoftwareInfoMessage : OutgoingMessage("4001", true) {
    private val mode = "1"
    private val softwareType = "SOFTWARE"
    private val softwareVersion = "0001"
    /**
     * Both counters start at 0 and keep the last value set, and nothing here checks their range.
     */
    private var counterOne = 0
    private var counterTwo = 0

    fun setCounterOne(value: Int) { counterOne = value }
    fun setCounterTwo(value: Int) { counterTwo = value }

    /**
     * The body is "1SOFTWARE0001" followed by the two counters, each taken with padLeft(2).
     */
    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(mode)
        sb.append(softwareType)
        sb.append(softwareVersion)
        sb.append(counterOne.padLeft(2))
        sb.append(counterTwo.padLeft(2))
        return sb.toString()
    }
}
