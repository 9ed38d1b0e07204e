package com.lanranex.module.paymentpos.internal.transport

/** Decodes the Base64 parts of a web API token. */
internal interface StringDecoder {
    fun decodeBase64(encoded: String): String

    fun convert(key: String): String = decodeBase64(key)
}
