/*
 * Builds an outgoing message by passing a header, a bitmap, an mti record with fixed values, and
 * whichever optional fields are present to a MessageEncoder. The companion object holds shared
 * byte, hex, padding, text and date helpers, which the TLV code also uses. Call build after the
 * public fields are filled, because it checks their presence at that moment. The helpers use
 * big-endian integers and upper-case hex and keep no state.
 */
package com.lanranex.module.paymentpos.internal.codec

import com.lanranex.module.paymentpos.internal.request.AuthorizationRequest
import com.lanranex.module.paymentpos.internal.request.CompositeRecord
import com.lanranex.module.paymentpos.internal.request.ExtraDataRequest
import com.lanranex.module.paymentpos.internal.request.SaleRequest
import com.lanranex.module.paymentpos.internal.request.SegmentedRecord
import com.lanranex.module.paymentpos.internal.request.ShortRecord
import com.lanranex.module.paymentpos.internal.request.ValueRecord
import com.lanranex.module.paymentpos.internal.transport.ConverterProvider
import com.lanranex.module.paymentpos.internal.message.MessageEncoder
import io.ktor.utils.io.charsets.encodeToByteArray
import java.nio.charset.Charset
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toLocalDateTime
import kotlin.text.Charsets

internal open class PosMessage {
  var header = AuthorizationRequest()
  val bitmap = SaleRequest()
  private val mti = ShortRecord()
  val field3 = CompositeRecord()
  val field4 = ValueRecord()
  var field5 = SegmentedRecord()
  var field6 = ExtraDataRequest()

  /**
   * Fields are added in a fixed order: header, bitmap, mti, then fields 3 to 6 only where
   * isPresent is true, so an absent field contributes no bytes rather than an empty slot.
   */
  fun build (): ByteArray {
    val msg = MessageEncoder()
    msg.addField(header)

    msg.addField(bitmap)

    // The mti values are set again on every call, so repeated builds give the same record whatever
    // it held before.
    mti.setSecondValue("000")
    mti.setFirstValue("0")
    mti.setThirdValue("00000000")
    mti.setFourthValue("000")
    msg.addField(mti)

    if (field3.isPresent()) {
      msg.addField(field3)
    }
    if (field4.isPresent()) {
      msg.addField(field4)
    }
    if (field5.isPresent()) {
      msg.addField(field5)
    }
    if (field6.isPresent()) {
      msg.addField(field6)
    }
    return msg.encode()
  }

  companion object {
    fun hexToBytes (hex: String
    ): ByteArray {
        // Reads two hex characters per byte, so "0AFF" gives 10 and -1; the input must have even
        // length, and toInt(16) accepts either letter case.
        val out = ByteArray(hex.length / 2)
        var i = 0
        while (i < hex.length) {
            val hexDecode = hex.substring(i, i + 2).toInt(16)
            out[i/2] = hexDecode.toByte()
            i += 2
        }
        return out
    }

    fun hexToText(hex: String
        , charset: Charset = Charsets.UTF_8
    ): String {
        val bytes = hexToBytes(hex)
        return String(bytes, 0, bytes.size, charset)
    }

    fun convert (key: String
    ): String {
        // Delegates to the shared converter instance; no mapping happens here.
        return ConverterProvider.instance().convert(key)
    }

    fun readShort(bytes: ByteArray): Short {
        return readShort(bytes, 0)
    }

    fun readShort(bytes: ByteArray, position: Int
    ): Short {
        // Big-endian; masking with 0xFF stops sign extension, so bytes 0x01 0x02 give 258 and 0xFF
        // 0xFF give -1 once narrowed to Short.
        return (((bytes[position].toInt() and 0xFF) shl 8) or (bytes[position + 1].toInt() and 0xFF)).toShort()
    }

    fun readInt(buffer: ByteArray, position: Int
    ): Int {
        // Same big-endian rule over four bytes; position + 3 must lie inside the buffer.
        return ((buffer[position].toInt() and 0xFF) shl 24) or
              ((buffer[position + 1].toInt() and 0xFF) shl 16) or
              ((buffer[position + 2].toInt() and 0xFF) shl 8) or
              (buffer[position + 3].toInt() and 0xFF)
    }

    fun toHex (src: ByteArray
    ): String {
        val HEX_CHARS = "0123456789ABCDEF".toCharArray()

        val result = CharArray(src.size * 2)

        for (i in src.indices) {
          val b = src[i].toInt()
          // Masking before the shift keeps a negative byte's sign bits out, so byte -1 gives high
          // nibble 15 and low nibble 15, i.e. "FF".
          val highBits = (b and 0xFF) ushr 4
          val lowBits = b and 0x0F
          result[i * 2] = HEX_CHARS[highBits]
          result[i * 2 + 1] = HEX_CHARS[lowBits]
        }
        return result.concatToString()
      }

    fun indexOf (data: ByteArray
        , pattern: Byte, startIndex: Int
    ): Int {
        return indexOf(data, byteArrayOf(pattern), startIndex)
    }

    fun indexOf (data: ByteArray
        , pattern: ByteArray, startIndex: Int = 0
    ): Int {
        if (pattern.isEmpty()) {
            throw IllegalArgumentException("non-empty byte sequence is required")
        }

        if (startIndex < 0) {
            throw IllegalArgumentException("startFrom must be non-negative")
        }

        // matchedIndex is where the current partial match began, and matchCount is how many
        // pattern bytes have matched so far.
        var matchedIndex = -1
        var matchCount = 0

        val rangeEndInclusive = data.size
        var i = startIndex
        // Trace: data 01 01 02 with pattern 01 02 matches at byte 0, fails at byte 1, restarts
        // from byte 1 and returns 1.
        while (i < rangeEndInclusive) {
            if (data[i] == pattern[matchCount]) {
                matchCount++
                if (matchCount == 1) {
                    matchedIndex = i
                }
                if (matchCount == pattern.size) {
                    return matchedIndex
                }
            } else if (matchCount > 0) {
                // Resume scanning right after the start of the failed partial match
                i = matchedIndex
                matchCount = 0
            }
            i++
        }

        return -1
    }

    fun padLeft(value: Int, length: Int, char: Char = '0'): String {
        // A number longer than length is kept whole, not cut; padLeft(7, 3) gives "007".
        return value.toString().padStart(length, char)
    }

    /** Decimal [value] in [length] digits; a NUL [char] stands for the default '0'. */
    fun padLeft(value: Int, length: Int, char: Char, mask: Int): String =
        padLeft(value, length, if (char == '\u0000') '0' else char)

    fun paddLenth(value: Int, length: Int, char: Char, mask: Int): String = padLeft(value, length, char, mask)

    fun encodeFixed(value: String, length: Int, charset: Charset = Charsets.UTF_8): ByteArray {
        val dest = ByteArray(length)

        // UTF-8 goes through the standard library encoder, and any other charset gets a fresh
        // CharsetEncoder; "AB" with length 4 gives 41 42 00 00.
        val source = if (charset == Charsets.UTF_8) {
            value.encodeToByteArray()
        } else {
            charset.newEncoder().encodeToByteArray(value, 0, value.length)
        }

        // Bytes past the value stay zero; a value longer than length bytes makes the copy throw.
        System.arraycopy(source, 0, dest, 0, source.size)

        return dest
    }

    fun intToHex(value: Int): String {
       // Always eight upper-case hex digits, big-endian; 255 gives "000000FF".
       return toHex(toBytes(value))
    }

    fun toBytes(value: Int): ByteArray {
        return byteArrayOf(
          (value ushr 24).toByte(),
          (value ushr 16).toByte(),
          (value ushr 8).toByte(),
          (value).toByte()
        )
      }

    // Strips leading and trailing NUL characters
    fun trim (value: String
    ): String {
        var charCount = 0
        val i: Int = charCount
        charCount = value.length

        var startIndex = i
        var endIndex = charCount

        // A Char code is never negative, so only NUL matches; an all-NUL string leaves startIndex
        // at its length and yields an empty string.
        while (startIndex < charCount && value[startIndex].code <= 0) {
            startIndex++
        }

        while (endIndex > startIndex && value[endIndex - 1].code <= 0) {
            endIndex--
        }

        // When nothing was stripped, the same instance is returned instead of a copy.
        return if (startIndex <= 0 && endIndex >= charCount) {
            value
        } else {
            value.substring(startIndex, endIndex)
        }
    }

    fun formatDateTime(dateTime: LocalDateTime, format: String
    ): String {
        var result = format
        // yyyy must be replaced before yy, or each half of a four-letter year would become a
        // two-digit year; replacement is case-sensitive, so MM is the month and mm the minute.
        result = result.replace("yyyy", dateTime.year.toString())
        result = result.replace("yy", dateTime.year.toString().substring(2))
        result = result.replace("MM", dateTime.monthNumber.toString().padStart(2, '0'))
        result = result.replace("dd", dateTime.dayOfMonth.toString().padStart(2, '0'))
        result = result.replace("HH", dateTime.hour.toString().padStart(2, '0'))
        result = result.replace("mm", dateTime.minute.toString().padStart(2, '0'))
        result = result.replace("ss", dateTime.second.toString().padStart(2, '0'))
        // Keeps the first three of nine nanosecond digits, which are the milliseconds; 5,000,000
        // ns gives "005".
        val nano = dateTime.nanosecond.toString().padStart(9, '0').substring(0, 3)
        result = result.replace("SSS", nano)
        return result
    }

    fun parseDateTime(value: String, format: String
    ): LocalDateTime {
        // Both fixed formats are rearranged into ISO text for toLocalDateTime; any other format
        // string is ignored, and the value must already be ISO.
        if (format == "yyyyMMddHHmmss") {
            return (
                value.substring(0, 4)
                    + '-'
                    + value.substring(4, 6)
                    + '-'
                    + value.substring(6, 8)
                    + 'T'
                    + value.substring(8, 10)
                    + ':'
                    + value.substring(10, 12)
                    + ':'
                    + value.substring(12, 14)
            ).toLocalDateTime()
        } else if (format == "ddMMyyHHmmss") {
            // Two-digit years are placed in the 2000s, so "251231235959" becomes
            // "2031-12-25T23:59:59".
            return (
                "20"
                    + value.substring(4, 6)
                    + '-'
                    + value.substring(2, 4)
                    + '-'
                    + value.substring(0, 2)
                    + 'T'
                    + value.substring(6, 8)
                    + ':'
                    + value.substring(8, 10)
                    + ':'
                    + value.substring(10, 12)
            ).toLocalDateTime()
        } else {
            return LocalDateTime.parse(value)
        }
    }
  }
}
