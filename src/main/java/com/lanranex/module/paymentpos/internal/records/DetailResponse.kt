/*
 * Decodes a type 154, subtype 8 payload as 22 fixed-width text slices read back to back. Nine
 * slices are stored in read-only properties, and the other thirteen segments go through
 * checkLength without being kept. parse moves one running offset forward by each width in turn, so
 * the width constants and the order of the read statements together define the layout. The widths
 * add up to 1265 bytes.
 */
package com.lanranex.module.paymentpos.internal.records

/** Response of type 154: consecutive fixed-width fields; only some of them are kept. */
internal class DetailResponse : BaseResponse(154, 8) {
    /**
     * Widths count payload bytes, because readField slices by size before decoding, not characters
     * of the decoded string.
     */
    private val merchantNameLength = 5
    var merchantName = ""
        private set

    private val arcCodeHexLength = 65
    var arcCodeHex = ""
        private set

    private val transactionNumberLength = 257
    var transactionNumber = ""
        private set

    private val trailerLength = 511
    var trailer = ""
        private set

    private val cardHolderLength = 33
    var cardHolder = ""
        private set

    private val authCodeLength = 21
    var authCode = ""
        private set

    private val segment7Length = 253
    private val segment8Length = 7
    private val segment9Length = 11
    private val segment10Length = 5

    private val rrnLength = 6
    var rrn = ""
        private set

    private val statusLength = 3
    var status = ""
        private set

    private val segment13Length = 5
    private val segment14Length = 3
    private val segment15Length = 5
    private val segment16Length = 17
    private val segment17Length = 3
    private val segment18Length = 5
    private val segment19Length = 9
    private val segment20Length = 5

    private val receiptTextLength = 3
    var receiptText = ""
        private set

    private val segment22Length = 33

    /**
     * Each step reads the slice at the current offset, checks it with checkLength at that slice's
     * width, then adds the width to offset. For example, authCode starts at 871 (5+65+257+511+33),
     * rrn at 1168, status at 1174, receiptText at 1229 and the last segment at 1232, ending at
     * 1265. A payload shorter than that makes copyOfRange throw partway through, after the earlier
     * properties have already been overwritten.
     */
    override fun parse(bytes: ByteArray) {
        var offset = 0
        merchantName = checkLength(readField(bytes, offset, merchantNameLength), merchantNameLength)
        offset += merchantNameLength
        arcCodeHex = checkLength(readField(bytes, offset, arcCodeHexLength), arcCodeHexLength)
        offset += arcCodeHexLength
        transactionNumber = checkLength(readField(bytes, offset, transactionNumberLength), transactionNumberLength)
        offset += transactionNumberLength
        trailer = checkLength(readField(bytes, offset, trailerLength), trailerLength)
        offset += trailerLength
        cardHolder = checkLength(readField(bytes, offset, cardHolderLength), cardHolderLength)
        offset += cardHolderLength
        authCode = checkLength(readField(bytes, offset, authCodeLength), authCodeLength)
        offset += authCodeLength
        // Segments 7 to 10 are read and checked only so the offset keeps moving; their text is
        // dropped.
        checkLength(readField(bytes, offset, segment7Length), segment7Length)
        offset += segment7Length
        checkLength(readField(bytes, offset, segment8Length), segment8Length)
        offset += segment8Length
        checkLength(readField(bytes, offset, segment9Length), segment9Length)
        offset += segment9Length
        checkLength(readField(bytes, offset, segment10Length), segment10Length)
        offset += segment10Length
        rrn = checkLength(readField(bytes, offset, rrnLength), rrnLength)
        offset += rrnLength
        status = checkLength(readField(bytes, offset, statusLength), statusLength)
        offset += statusLength
        // Segments 13 to 20 sit between status and receiptText, so changing any of their widths
        // shifts receiptText and the final segment.
        checkLength(readField(bytes, offset, segment13Length), segment13Length)
        offset += segment13Length
        checkLength(readField(bytes, offset, segment14Length), segment14Length)
        offset += segment14Length
        checkLength(readField(bytes, offset, segment15Length), segment15Length)
        offset += segment15Length
        checkLength(readField(bytes, offset, segment16Length), segment16Length)
        offset += segment16Length
        checkLength(readField(bytes, offset, segment17Length), segment17Length)
        offset += segment17Length
        checkLength(readField(bytes, offset, segment18Length), segment18Length)
        offset += segment18Length
        checkLength(readField(bytes, offset, segment19Length), segment19Length)
        offset += segment19Length
        checkLength(readField(bytes, offset, segment20Length), segment20Length)
        offset += segment20Length
        receiptText = checkLength(readField(bytes, offset, receiptTextLength), receiptTextLength)
        offset += receiptTextLength
        // No offset update follows the final read, so bytes past 1265 are never examined.
        checkLength(readField(bytes, offset, segment22Length), segment22Length)
    }
}
