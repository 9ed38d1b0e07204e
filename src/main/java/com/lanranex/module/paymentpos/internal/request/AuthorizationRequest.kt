package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.types.EntryMode
import com.lanranex.module.paymentpos.internal.types.SupportLevel

/** Request of type 161: fixed-width text fields followed by the support level and the entry mode byte. */
internal class AuthorizationRequest : BaseRequest(161, 4) {
    private val track2Length = 18
    private var track2 = ""

    private val panLength = 16
    private var pan = ""

    private val expiryLength = 22
    private var expiry = ""

    private val cvvLength = 21
    private var cvv = ""

    private val terminalIdLength = 15
    private var terminalId = ""

    private val merchantIdLength = 15
    private var merchantId = ""

    private val batchNumberLength = 6
    private var batchNumber = ""

    private val stanLength = 8
    private var stan = ""

    private val authCodeLength = 11
    private var authCode = ""

    private val currencyLength = 3
    private var currency = ""

    private val pinBlockLength = 5
    private var pinBlock = ""

    private val supportLevelLength = 1
    private var supportLevel = SupportLevel.NOT_SUPPORTED

    private var entryMode = EntryMode.PHYSICAL

    /**
     * Each setter checks its value against the same width that encode later uses for that field,
     * so the stored value and its encoded slot share one limit.
     */
    fun setTrack2(value: String) { track2 = checkLength(value, track2Length) }
    fun setPan(value: String) { pan = checkLength(value, panLength) }
    fun setExpiry(value: String) { expiry = checkLength(value, expiryLength) }
    fun setCvv(value: String) { cvv = checkLength(value, cvvLength) }
    fun setTerminalId(value: String) { terminalId = checkLength(value, terminalIdLength) }
    fun setMerchantId(value: String) { merchantId = checkLength(value, merchantIdLength) }
    fun setBatchNumber(value: String) { batchNumber = checkLength(value, batchNumberLength) }
    fun setStan(value: String) { stan = checkLength(value, stanLength) }
    fun setAuthCode(value: String) { authCode = checkLength(value, authCodeLength) }

    fun setSupportLevel(value: SupportLevel) {
        supportLevel = checkEnum(value)
    }
    fun setEntryMode(value: EntryMode) { entryMode = checkEnum(value) }

    /**
     * Field order and widths here set the wire layout, so reordering or resizing one entry shifts
     * every later field. If each encodeFixed call yields exactly its width, the payload is 142
     * bytes: 141 for the text fields plus the entry mode byte.
     */
    override fun encode(): ByteArray {
        var bytes = byteArrayOf()
        bytes += PosMessage.encodeFixed(track2, track2Length)
        bytes += PosMessage.encodeFixed(pan, panLength)
        bytes += PosMessage.encodeFixed(expiry, expiryLength)
        bytes += PosMessage.encodeFixed(cvv, cvvLength, charset)
        bytes += PosMessage.encodeFixed(terminalId, terminalIdLength)
        bytes += PosMessage.encodeFixed(merchantId, merchantIdLength)
        bytes += PosMessage.encodeFixed(batchNumber, batchNumberLength)
        bytes += PosMessage.encodeFixed(stan, stanLength)
        bytes += PosMessage.encodeFixed(authCode, authCodeLength, charset)
        bytes += PosMessage.encodeFixed(currency, currencyLength, charset)
        bytes += PosMessage.encodeFixed(pinBlock, pinBlockLength, charset)
        // The support level is written through encodeFixed with width 1, while the entry mode
        // below is appended as a single raw byte from its code.
        bytes += PosMessage.encodeFixed(supportLevel.code, supportLevelLength)
        bytes += entryMode.code.toByte()
        return bytes
    }
}
