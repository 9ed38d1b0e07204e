/*
 * Sends a multipart-flagged message whose body is always the fixed text "0001".
 */
package com.lanranex.module.paymentpos.internal.messages

internal class StatusQueryMessage : OutgoingMessage("2001", true) {
    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append("0001")
        return sb.toString()
    }
}
