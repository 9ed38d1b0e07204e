package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.transport.ValidatedField

/**
 * A request record: its type code and one-byte [header] come from [ValidatedField], its [payload]
 * from [encode]. A record is sent only when one of its setters accepted a value.
 */
abstract class BaseRequest(ref: Short, type: Byte) : ValidatedField(ref, type) {
    val header: Byte get() = subtype
    val payload: ByteArray get() = encode()

    abstract fun encode(): ByteArray

    fun isPresent(): Boolean = valid
}
