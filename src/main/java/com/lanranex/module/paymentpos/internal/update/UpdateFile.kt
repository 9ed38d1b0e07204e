/*
 * Gathers an update file's content chunk by chunk, then checks its MD5 hex against the expected
 * hash without regard to letter case.
 */
package com.lanranex.module.paymentpos.internal.update

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.defaults.CryptoUtils

/**
 * Update file entry whose content is accumulated via [appendData].
 */
internal data class UpdateFile(
    val name: String,
    val size: Int,
    private val hash: String
) {
    /**
     * data is not a constructor parameter, so data-class equality and hashCode ignore the content.
     */
    var data: ByteArray = byteArrayOf()
        private set

    fun appendData(source: ByteArray, length: Int) {
        // Appends only the first length bytes, e.g. 300 bytes of a 512-byte buffer.
        data = data + source.copyOfRange(0, length)
    }

    fun verifyHash(): Boolean {
        return try {
            val expected = hash.uppercase()
            val actual = PosMessage.toHex(CryptoUtils.instance.md5(data)).uppercase()
            expected == actual
        } catch (_: Exception) {
            false
        }
    }
}
