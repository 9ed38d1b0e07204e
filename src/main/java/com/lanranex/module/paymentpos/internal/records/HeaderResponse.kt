/*
 * Decodes a type 74, subtype 2 payload into four consecutive fixed-width text fields: bank name
 * (14 bytes), bank CSB (4), details (1024) and trailer (1024), 2066 bytes in all.
 */
package com.lanranex.module.paymentpos.internal.records

/**
 * Response of type 74: reads merchant name, response code, response details and
 * trailer.
 */
internal class HeaderResponse : BaseResponse(74, 2) {
    private val bankNameLength = 14
    var bankName = ""
        private set

    private val bankCsbLength = 4
    private var bankCsbText = ""
    val bankCsb: String get() = bankCsbText

    private val detailsLength = 1024
    var details = ""
        private set

    private val trailerLength = 1024
    var trailer = ""
        private set

    override fun parse(bytes: ByteArray) {
        bankName = checkLength(readField(bytes, 0, bankNameLength), bankNameLength)
        bankCsbText = checkLength(readField(bytes, bankNameLength, bankCsbLength), bankCsbLength)
        // Details start at byte 18 (14 + 4) and the trailer at 1042 (18 + 1024).
        val detailOffset = bankNameLength + bankCsbLength
        details = checkLength(readField(bytes, detailOffset, detailsLength), detailsLength)
        trailer = checkLength(readField(bytes, detailOffset + detailsLength, trailerLength), trailerLength)
    }
}
