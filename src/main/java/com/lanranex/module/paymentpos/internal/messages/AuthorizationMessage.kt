/*
 * Parses the authorization response field by field from a running position. Most widths are fixed,
 * but the sizes of the length field and the TLV block are read from the data. A trailing signature
 * record marked by '@', if present, is handed to the shared signature parser, which fills the
 * SignatureHolder fields.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.codec.indexOf
import com.lanranex.module.paymentpos.internal.tlv.CardReadType
import com.lanranex.module.paymentpos.internal.tlv.ImageFormat
import com.lanranex.module.paymentpos.internal.tlv.TlvMap
import com.lanranex.module.paymentpos.internal.tlv.VerificationMethod
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder

/**
 * Message 0101 - Authorization Response
 */
internal class AuthorizationMessage(data: ByteArray) : Message(
    expectedHex = "0101",
    channelMessage = data
), SignatureHolder {
    /**
     * The first two characters give the width of the length field. For example, "03" makes init
     * skip three characters, so parsing continues at position 5.
     */
    private val lengthFieldSize = readString(0, 2).toInt()

    val status: CardReadType
        get() = CardReadType.fromCode(resultCode)

    private val resultCode: String

    // Signature data (parsed if present)
    override var transactionId: String? = null
    override var authMethod: VerificationMethod? = null
    override var dataLength: Int? = null
    override var referenceCode: String? = null
    override var signatureType: ImageFormat? = null
    override var signatureData: ByteArray? = null




    init {
        var pos = 2

        // Length field
        readString(pos, lengthFieldSize)
        pos += lengthFieldSize

        val manualEntry = readString(pos, 1) == METHOD_MANUAL_ENTRY; pos++   // Payment method
        readString(pos, 1).toInt().let { pos += 1 }                  // Transaction type
        val tlvTotalLength = readString(pos, 4).toInt(); pos += 4    // TLV Data Length

        // Parse TLV (EMV response data)
        val tlvHex = readString(pos, tlvTotalLength)
            val tlvMap = TlvMap(tlvHex) // Verify TLV is valid
        pos += tlvTotalLength


        // This must be assigned before status is read below, because status is recomputed from
        // resultCode on every access.
        resultCode = readString(pos, 4); pos += 4                 // code

        readString(pos, 30); pos += 30
        // Only accepted responses carry the six-character auth code, so in that case the signature
        // search starts six characters later.
        if (status == CardReadType.ACCEPTED) {
            readString(pos, 6); pos += 6            // Auth code
        }

        // Parse signature if present
        if (indexOf(data, '@'.code.toByte(), pos) >= pos) {
            // The signature record is parsed only when the character here is '@' and another '@'
            // follows it; parsing starts just after the first one.
            if (readString(pos, 1) == "@") {
                pos++
                if (indexOf(data, '@'.code.toByte(), pos) >= pos) {
                    SignatureHolder.SignatureParser.parseSignature(this, this, pos)
                }
            }
        }
    }

    companion object {
        // Payment method
        const val METHOD_MANUAL_ENTRY = "1"
    }
}
