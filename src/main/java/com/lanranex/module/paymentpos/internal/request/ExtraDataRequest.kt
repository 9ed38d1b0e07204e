/*
 * Builds a type 183, subtype 2 request from five text fields that encode appends back to back at
 * widths 1, 7, 256, 1024 and 8, which is 1296 bytes if each fills its width.
 */
package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage

/** Request of type 183: five fixed-width text fields. */
internal class ExtraDataRequest : BaseRequest(183, 2) {
    /**
     * Each length constant pairs with the field declared just after it: field1 uses headerLength,
     * field2 uses field1Length, and so on, both in its setter and in encode.
     */
    private val headerLength = 1
    private var field1 = ""

    private val field1Length = 7
    private var field2 = ""

    private val field2Length = 256
    private var field3 = ""

    private val field3Length = 1024
    private var field4 = ""

    private val field4Length = 8
    private var field5 = ""

    fun setField1(value: String) { field1 = checkLength(value, headerLength) }
    fun setField2(value: String) { field2 = checkLength(value, field1Length) }
    fun setField3(value: String) { field3 = checkLength(value, field2Length) }
    fun setField4(value: String) { field4 = checkLength(value, field3Length) }

    override fun encode(): ByteArray {
        var bytes = byteArrayOf()
        bytes += PosMessage.encodeFixed(field1, headerLength)
        bytes += PosMessage.encodeFixed(field2, field1Length)
        bytes += PosMessage.encodeFixed(field3, field2Length)
        bytes += PosMessage.encodeFixed(field4, field3Length)
        bytes += PosMessage.encodeFixed(field5, field4Length)
        return bytes
    }
}
