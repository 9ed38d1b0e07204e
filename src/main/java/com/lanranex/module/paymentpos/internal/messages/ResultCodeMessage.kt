/*
 * Builds a single-part body holding the count zero-padded to two digits: 7 gives "07", while 123
 * stays "123".
 */
package com.lanranex.module.paymentpos.internal.messages

internal class ResultCodeMessage : OutgoingMessage("0050", false) {
    private var count = 0
    private val label = ""

    fun setCount(value: Int) { count = value }

    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(count.toString().padStart(2, '0'))
        sb.append(label)
        return sb.toString()
    }
}
