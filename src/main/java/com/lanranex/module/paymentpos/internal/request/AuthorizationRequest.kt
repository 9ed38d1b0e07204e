/*
 * Builds a type 161, subtype 4 request by joining its fields in a fixed order. Setters store each
 * value after checkLength or checkEnum. encode writes every text field with PosMessage.encodeFixed
 * at the width it was checked against, then writes the support level through encodeFixed at width
 * 1 and the entry mode as one raw byte. The receiver reads the fields by position, so the append
 * order in encode is the layout.
 */
package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.types.EntryMode
import com.lanranex.module.paymentpos.internal.types.SupportLevel

/** Request of type 161: fixed-width text fields followed by the support level and the entry mode byte. */
internal class AuthorizationRequest : BaseRequest(161, 4) {
    private val syncDataLength = 18
    private var syncData = ""

    private val serialNumberLength = 16
    private var serialNumber = ""

    private val commerceNumberLength = 22
    private var commerceNumber = ""

    private val languageLength = 21
    private var language = ""

    private val dateTimeLength = 15
    private var dateTime = ""

    private val dateLength = 15
    private var date = ""

    private val timeLength = 6
    private var time = ""

    private val stanLength = 8
    private var stan = ""

    private val libraryVersionLength = 11
    private var libraryVersion = ""

    private val currencyLength = 3
    private var currency = ""

    private val pinBlockLength = 5
    private var pinBlock = ""

    private val supportLevelLength = 1
    /**
     * NOT_SUPPORTED here and PHYSICAL on the entry mode field are what encode writes if the
     * matching setter is never called.
     */
    private var supportLevel = SupportLevel.NOT_SUPPORTED

    private var entryMode = EntryMode.PHYSICAL

    fun setSyncData(value: String) { syncData = checkLength(value, syncDataLength) }
    fun setSerialNumber(value: String) { serialNumber = checkLength(value, serialNumberLength) }
    fun setCommerceNumber(value: String) { commerceNumber = checkLength(value, commerceNumberLength) }
    fun setLanguage(value: String) { language = checkLength(value, languageLength) }
    fun setDateTime(value: String) { dateTime = checkLength(value, dateTimeLength) }
    fun setDate(value: String) { date = checkLength(value, dateLength) }
    fun setTime(value: String) { time = checkLength(value, timeLength) }
    fun setStan(value: String) { stan = checkLength(value, stanLength) }
    fun setLibraryVersion(value: String) { libraryVersion = checkLength(value, libraryVersionLength) }

    fun setSupportLevel(value: SupportLevel) {
        supportLevel = checkEnum(value)
    }
    fun setEntryMode(value: EntryMode) { entryMode = checkEnum(value) }

    /**
     * If each field is written at exactly its width, the result is 18+16+22+21+15+15+6+8+11+3+5+1
     * = 141 bytes plus the entry mode byte, 142 in all. Language, library version, currency and
     * pin block pass the inherited charset to encodeFixed, while the other text fields use the
     * overload without one.
     */
    override fun encode(): ByteArray {
        var bytes = byteArrayOf()
        bytes += PosMessage.encodeFixed(syncData, syncDataLength)
        bytes += PosMessage.encodeFixed(serialNumber, serialNumberLength)
        bytes += PosMessage.encodeFixed(commerceNumber, commerceNumberLength)
        bytes += PosMessage.encodeFixed(language, languageLength, charset)
        bytes += PosMessage.encodeFixed(dateTime, dateTimeLength)
        bytes += PosMessage.encodeFixed(date, dateLength)
        bytes += PosMessage.encodeFixed(time, timeLength)
        bytes += PosMessage.encodeFixed(stan, stanLength)
        bytes += PosMessage.encodeFixed(libraryVersion, libraryVersionLength, charset)
        bytes += PosMessage.encodeFixed(currency, currencyLength, charset)
        bytes += PosMessage.encodeFixed(pinBlock, pinBlockLength, charset)
        // Support level goes through encodeFixed at width 1, while entry mode on the next line is
        // appended directly as the single byte from code.toByte().
        bytes += PosMessage.encodeFixed(supportLevel.code, supportLevelLength)
        bytes += entryMode.code.toByte()
        return bytes
    }
}
