/*
 * Builds the body of an outgoing message with code "0030" from a constant version field that has
 * no setter.
 */
package com.lanranex.module.paymentpos.internal.messages

internal class VersionMessage : OutgoingMessage("0030", false) {
    private val version = "0001"

    /**
     * The body is always "0001".
     */
    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(version)
        return sb.toString()
    }
}
