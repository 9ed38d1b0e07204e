package com.lanranex.module.paymentpos.internal.defaults

import java.security.MessageDigest
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Hashing, AES-CBC/NoPadding and HMAC helpers. */
object CryptoUtils {
    val instance: CryptoUtils get() = this

    fun md5(data: ByteArray): ByteArray = digest(data, "MD5")

    fun sha256(data: ByteArray): ByteArray = digest(data, "SHA-256")

    private fun digest(data: ByteArray, algorithm: String): ByteArray =
        MessageDigest.getInstance(algorithm).digest(data)

    /**
     * Pads [plain] to a 16-byte multiple, each pad byte holding the pad length,
     * then AES-CBC encrypts it with the given key and iv.
     */
    fun encryptAes(plain: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        // Padding is always 1 to 16 bytes. For example, 20 input bytes get 12 bytes of 0x0C (32
        // total), and 16 input bytes get a full extra block of 0x10.
        val block = 16
        val paddingLength = block - plain.size % block
        val padded = plain.copyOf(plain.size + paddingLength)
        padded.fill(paddingLength.toByte(), plain.size, padded.size)
        return aesCipher(padded, key, iv, Cipher.ENCRYPT_MODE)
    }

    /**
     * Inverse of [encryptAes]: decrypts with the same CBC key/iv, then strips
     * as many bytes as the decrypted data's last byte gives.
     */
    fun decryptAes(cipherText: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        // With NoPadding, doFinal rejects input that is not a multiple of 16, so the padding is
        // validated here.
        val plain = aesCipher(cipherText, key, iv, Cipher.DECRYPT_MODE)
        if (plain.isEmpty()) {
            throw BadPaddingException("Invalid padding")
        }
        val paddingLength = plain[plain.size - 1].toInt() and 0xFF
        // The pad length must be between 1 and 16 and fit inside the data, the range encryptAes
        // can produce.
        if (paddingLength < 1 || paddingLength > 16 || paddingLength > plain.size) {
            throw BadPaddingException("Invalid padding")
        }
        return plain.copyOf(plain.size - paddingLength)
    }

    private fun aesCipher(input: ByteArray, key: ByteArray, iv: ByteArray, mode: Int): ByteArray {
        // NoPadding is used because encryptAes and decryptAes add and strip the padding
        // themselves.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(input)
    }

    /** HMAC-SHA256 of [data] under [key]. */
    @JvmStatic
    fun hmacSha256(data: ByteArray, key: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(data)
}
