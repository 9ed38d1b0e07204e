/*
 * Parses the 2010 response from position 0 as a fixed-width text layout into public fields, then
 * reads a variable list of numbered fields into a map. Bits 13 and 15 of the four-hex-digit bitmap
 * are tested on demand with the shared testBit helper.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.codec.hexToBytes
import com.lanranex.module.paymentpos.internal.codec.readShort
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder.SignatureParser.Companion.testBit

/**
 * Message 2010
 */
internal class ResponseMessage(data: ByteArray) : Message(
   expectedHex = "2010",
   channelMessage = data
) {

    val messageHeader: String
    val traceNumber: Int
    val region: String
    val merchantId: String
    val terminalCode: String
    val status: String
    private val bitmapHex: String
    val authCode: String
    val timestamp: String
    private val fieldTypeCode: String
    val category: ProtocolVersion
    val fieldCount: Int
    val fields: HashMap<String, String>

    /** The confirmation key, which the host requests carry as their reference. */
    val referenceNumber: String get() = authCode

    /**
     * Whether bit 13 is set in the response bitmap
     */
    fun isField13Set() = isBitSet(13)
    /**
     * Whether bit 15 is set in the response bitmap
     */
    fun isField15Set() = isBitSet(15)

    /**
     * Returns false unless the bitmap decodes to exactly two bytes. testBit shifts right by bit -
     * 1, so bit 13 tests mask 0x1000 of the short read from them.
     */
    private fun isBitSet(bit: Int): Boolean {
        if (bitmapHex.isNotEmpty()) {
            val bitmapBytes = hexToBytes(bitmapHex)
            return bitmapBytes.size == 2 &&
                    bitmapBytes.readShort().testBit(bit)
        }
        return false
    }

    init {
        var pos = 0
        messageHeader = readString(pos, 11); pos += 11
        traceNumber = readString(pos, 8).toInt(); pos += 8
        region = readString(pos, 3); pos += 3
        readString(pos, 3); pos += 3
        merchantId = readString(pos, 3); pos += 3
        terminalCode = readString(pos, 2); pos += 2
        status = readString(pos, 2); pos += 2
        bitmapHex = readString(pos, 4); pos += 4
        authCode = readString(pos, 8); pos += 8      //  CLAVE DE CONFIRMACIÓN DE TRANSACCIÓN
        timestamp = readString(pos, 4); pos += 4    //  Marca de Tiempo.
        // The fixed header ends at position 48, where the type code starts. A code of "18" is
        // re-read from 48 as three characters, which leaves pos at 51 instead of 50.
        var typeCode = readString(pos, 2); pos += 2
        if( typeCode == "18") {
            // A type code starting with "18" is three characters long
            typeCode = readString(pos-2, 3); pos += 1
        }
        fieldTypeCode = typeCode
        category =  ProtocolVersion.fromCode(fieldTypeCode)
        fieldCount = readString( pos, 2).toInt(); pos += 2
        fields = HashMap(fieldCount)

        // Read each field
        for (i in 0 until fieldCount) {
            // Each field is a two-character number, a three-digit length and then that many
            // characters. For example, "07005HELLO" stores "HELLO" under "07". A repeated number
            // overwrites the earlier entry.
            val fieldNumber = readString(pos, 2); pos += 2
            val fieldLength = readString(pos, 3).toInt(); pos += 3
            val fieldData = readString(pos, fieldLength); pos += fieldLength
            fields[fieldNumber] = fieldData
        }

        val etxChar = readString(pos,1)              // End of text
    }
}
