/*
 * Builds a single-part body: a two-digit header length and the header, then a three-digit length
 * and the toHex form of the data bytes, then "%" and the trailer.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.transaction.CharsetHolder
import com.lanranex.module.paymentpos.internal.util.toHex
import io.ktor.utils.io.core.toByteArray

internal class TextFieldsMessage : OutgoingMessage("1002", false) {
    private var header = ""
    private var data = ""
    private var trailer = ""

    fun setHeader(value: String) { header = value }
    fun setData(value: String) { data = value }
    fun setTrailer(value: String) { trailer = value }

    override fun buildBody(): String {
        val sb = StringBuilder()
        // Header "AB" gives "02AB"; a length over 99 widens the field, since padStart never
        // truncates.
        sb.append(header.length.toString().padStart(2, '0'))
        sb.append(header)
        val hex = toHex(data.toByteArray(CharsetHolder.get()))
        // This prefix counts characters of the hex string, not bytes of the data.
        sb.append(hex.length.toString().padStart(3, '0'))
        sb.append(hex)
        sb.append("%")
        sb.append(trailer)
        return sb.toString()
    }
}
