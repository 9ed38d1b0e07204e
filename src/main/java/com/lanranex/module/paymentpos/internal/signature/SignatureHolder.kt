package com.lanranex.module.paymentpos.internal.signature

import com.lanranex.module.paymentpos.internal.codec.formatDateTime
import com.lanranex.module.paymentpos.internal.codec.hexToBytes
import com.lanranex.module.paymentpos.internal.codec.hexToText
import com.lanranex.module.paymentpos.internal.messages.Message
import com.lanranex.module.paymentpos.internal.messages.SignatureInfo
import com.lanranex.module.paymentpos.internal.tlv.ImageFormat
import com.lanranex.module.paymentpos.internal.tlv.KeyStatus
import com.lanranex.module.paymentpos.internal.tlv.VerificationMethod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Interface to abstract signature seek.
 */
internal interface SignatureHolder  {

    /**
     * These are filled by parseSignature. The last three are set only for a digitalized signature
     * whose data length is positive.
     */
    var transactionId: String?
    var authMethod: VerificationMethod?
    var dataLength: Int?
    var referenceCode: String?
    var signatureType: ImageFormat?
    var signatureData: ByteArray?

    companion object {
        fun asBytes(value: Short): ByteArray = SignatureParser.toBytes(value)
    }

    /**
     * Signature session state and parsing helpers
     */
    class SignatureParser() {

        var sessionCount: Int = 0
        var signerName: String = ""
        var methodCode: String = ""
        var deviceId: String = ""
        var signatureLength: Int = 0
        private var attemptCount: Int = 0
        private var signed: Boolean = false
        var signatureInfo: SignatureInfo? = null
        var transactionDate: String = ""
            private set
        var terminalId: String = ""
            private set
        var certificate: String = ""
            private set
        var expiryDate: String = ""
            private set
        var hash: String = ""
            private set
        var sequence: String = ""
            private set
        var checksum: String = ""
            private set

        /**
         * Get verification method enum
         */
        fun getMethod(): KeyStatus {
            return KeyStatus.fromCode(methodCode)
        }
        /**
         * Returns true if the signature was received and saved
         */
        fun isSigned(): Boolean = signed

        /**
         * Start a new signature verification session
         */
        fun startNewSession() {
            // sessionCount is never reset. Only the attempt counter starts over for each session.
            sessionCount++
            attemptCount = 0
        }
        /**
         * Record a failed signature attempt
         */
        fun recordFailedAttempt() {
            // A failed attempt also clears any earlier signed state.
            attemptCount++
            signed = false
        }

        /**
         * Check if more attempts are allowed
         */
        fun canRetry(): Boolean {
            // This allows three failed attempts per session. After the third recordFailedAttempt
            // this returns false until startNewSession.
            return attemptCount < 3
        }

        fun setSigned(value: Boolean) {
            signed = value
        }

         /**
         * Parse Device ID record
         */
        fun parseRecord(idDevice: String) {
            // The first four characters are skipped. The record needs 70 characters, or 108 when
            // the certificate block is present, and substring throws if it is shorter.
            var pos = 4

            // Field 1: Verification method (6 chars)
            val metodo = idDevice.substring(pos, pos + 6)
            val methodValue = metodo.hexToText()
            pos += 6

            // Field 2: Transaction date (6 chars)
            val longfirma = idDevice.substring(pos, pos + 6)
            transactionDate = longfirma.hexToText()
            pos += 6

            // Conditional field: Certificate (32 chars)
            if (methodValue == "014") {
                certificate = idDevice.substring(pos, pos + 32)
                pos += 32
                // Expiry date (6 chars)
                expiryDate = idDevice.substring(pos, pos + 6)
                pos += 6
            }

            // Hash (32 characters)
            hash = idDevice.substring(pos, pos + 32)
            pos += 32
            // Sequence (6 characters)
            sequence = idDevice.substring(pos, pos + 6)
            pos += 6

            // Field 3: skipped (4 chars)
            pos += 4
            terminalId = idDevice.substring(pos, pos + 8)
            pos += 8

            // Field 4: Checksum (4 chars)
            val checkSum = idDevice.substring(pos, pos + 4)
             // Only the method, date and checksum are decoded. Certificate, expiry, hash, sequence
             // and terminal id are kept as raw characters.
             checksum = checkSum.hexToText()
        }

    companion object {

        /**
         * Formats a kotlinx LocalDate into a string using PosMessage conventions.
         *
         * @param date The local date to format.
         * @param formatString The desired format.
         * @return The date string formatted according to PosMessage.
         */
        fun formatLocalDate(date: LocalDate, formatString: String): String {
            // The date at midnight (00:00:00)
            val kotlinDateTime = LocalDateTime(
                year = date.year,
                month = date.monthNumber,
                day = date.dayOfMonth,
                hour = 0,
                minute = 0,
                second = 0,
                nanosecond = 0
            )

            return kotlinDateTime.formatDateTime(formatString)
        }

        /**
         * The high byte comes first, so 0x1234 gives [0x12, 0x34].
         */
        @JvmName("bytesOf")
        fun toBytes(value: Short): ByteArray = value.toBytes()

        fun Short.toBytes(): ByteArray {
            val bytes = ByteArray(2)
            bytes[0] = (this.toInt() shr 8).toByte()
            bytes[1] = (this.toInt() and 0xFF).toByte()
            return bytes
        }

        fun Short.testBit(bitFromLeft: Int): Boolean {
            // Bit 1 is the least significant bit, despite the parameter name. For example,
            // testBit(13) is true for 0x1000.
            return (this.toInt() shr (bitFromLeft - 1)) and 1 > 0
        }

            /**
             * Parse signature from message payload starting at startPos
             */
            fun parseSignature(signature: SignatureHolder, message: Message, startPos: Int): Int {
                var pos = startPos

                // Signature format (4 chars)
                signature.transactionId = message.readString(pos, 4)
                // transactionId holds the 4-character format code, and authMethod is derived from
                // it.
                signature.authMethod = VerificationMethod.fromCode(signature.transactionId!!)
                pos += 4

                // Data length (4 chars)
                signature.dataLength = message.readString(pos, 4).toInt()
                pos += 4
                // Any other method, or a zero length, consumes only the 8 header characters.
                if (signature.authMethod == VerificationMethod.SIGNATURE_DIGITALIZED && signature.dataLength!! > 0) {
                    // Reference code (2 chars)
                    signature.referenceCode = message.readString(pos, 2)
                    signature.signatureType = ImageFormat.fromCode(signature.referenceCode!!)
                    pos += 2

                    // Signature image data
                    signature.signatureData = hexToBytes(message.readString(pos, signature.dataLength!! - 2))
                    // dataLength includes the 2-character reference code. So "0102" leaves 100 hex
                    // characters, which is 50 bytes of image.
                    pos += signature.dataLength!! - 2
                }

                // This is the position after the signature, which is startPos + 8 when there is no
                // image.
                return pos
            }
        }
    }
}
