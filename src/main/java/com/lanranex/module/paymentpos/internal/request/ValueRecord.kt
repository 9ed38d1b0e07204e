/*
 * Builds a one-part payload for ref 0xA4 and type 2: a string of at most four characters, encoded
 * with the inherited charset.
 */
package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage

class ValueRecord : BaseRequest(ref = 0xA4, type = 2) {
    private val valueLength = 4
    private var value = ""

    fun setValue(value: String) { this.value = checkLength(value, valueLength) }

    override fun encode(): ByteArray = ByteArray(0) +
            PosMessage.encodeFixed(value, valueLength, charset)
}
