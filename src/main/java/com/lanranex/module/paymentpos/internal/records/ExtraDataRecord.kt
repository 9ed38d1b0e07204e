/*
 * Reads the whole record body as one 1024-character text field and stores what checkLength
 * returns.
 */
package com.lanranex.module.paymentpos.internal.records

class ExtraDataRecord : BaseResponse(123, 2) {
    private val BUFFER_LENGTH = 1024
    var data: String = ""
        private set

    override fun parse(bytes: ByteArray) {
        data = readField(bytes, 0, BUFFER_LENGTH)
        data = checkLength(data, BUFFER_LENGTH)
    }
}
