package com.lanranex.module.paymentpos.internal.transaction

import java.nio.charset.Charset

/** Charset of the text the terminal exchanges: ISO-8859-1, one byte per character. */
internal object CharsetHolder {
    @get:JvmName("charset")
    val charset: Charset = Charsets.ISO_8859_1

    fun get(): Charset = charset

    fun getCharset(): Charset = charset
}
