/*
 * Parses a hex TLV string into a tag-to-value map on construction and writes it back as hex TLV
 * through serialize. Values stay hex strings, and a missing tag reads as an empty string.
 */
package com.lanranex.module.paymentpos.internal.tlv

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder

class TlvMap (tlv: String
) {
    private val entries: HashMap<String, String> = HashMap()

    init {
        parse(tlv)
    }

    private fun parse (tlv: String
    ) {
        var ptr = 0
        while (ptr < tlv.length) {
            var tag = tlv.substring(ptr, ptr + 2)
            ptr += 2

            // A first byte with its low five bits set (9F, 5F, BF, DF, ...) takes a second byte
            if ((tag.toInt(16) and 0x1F) == 0x1F) {
                tag += tlv.substring(ptr, ptr + 2)
                ptr += 2
            }

            // The length is a single byte; prefixing "00" makes two bytes for readShort, so "81"
            // gives 129 and the value spans 258 hex characters.
            val len = PosMessage.readShort(PosMessage.hexToBytes("00" + tlv.substring(ptr, ptr + 2))).toInt()
            ptr += 2

            val value = tlv.substring(ptr, ptr + 2 * len)
            ptr += 2 * len

            // A repeated tag keeps only its last value.
            entries[tag] = value
        }
    }

    fun serialize (): String {
        val tlv = StringBuilder()
        // Iteration follows HashMap order, so the output order can differ from the parsed input.
        for (entry in entries) {
            tlv.append(entry.key)
            tlv.append(PosMessage.toHex(SignatureHolder.SignatureParser.toBytes((entry.value.length / 2).toShort())).takeLast(2))
            tlv.append(entry.value)
        }
        return tlv.toString()
    }

    operator fun get (key: String
    ): String {
        return getOrDefault(key, "")
    }

    fun getOrDefault (key: String
        , d: String
    ): String {
        return entries[key] ?: d
    }
}
