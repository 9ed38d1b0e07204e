/*
 * Decodes URL-safe Base64 text, then turns the bytes into a UTF-8 string; invalid input throws.
 */
package com.lanranex.module.paymentpos.internal.transport

import java.util.Base64

internal object Base64Decoder : StringDecoder {
    override fun decodeBase64(encoded: String): String {
        val decodedBytes = Base64.getUrlDecoder().decode(encoded)
        return decodedBytes.decodeToString()
    }
}
