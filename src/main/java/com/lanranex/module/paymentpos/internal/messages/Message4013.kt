/*
 * Message 4013 whose only decoded field is the first payload character.
 */
package com.lanranex.module.paymentpos.internal.messages

internal class Message4013(
    payload: ByteArray
) : Message(
    "4013", payload, null,
) {
    companion object Defaults

    val header: String = readString(0, 1)
}
