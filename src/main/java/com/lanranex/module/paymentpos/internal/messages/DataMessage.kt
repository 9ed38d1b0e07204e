/*
 * Holds the decoded fields of card-data messages as nullable properties that subclasses fill while
 * parsing their payload, plus enum views computed from the raw code strings. Several properties
 * delegate to another property's storage, so writing through either name changes both.
 * loadFromResponse copies a PIN entry result into the fields and then calls onBeforeEncode, which
 * a subclass can override to rebuild payload before Message.encode serializes it.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.tlv.CardMediaType
import com.lanranex.module.paymentpos.internal.tlv.CardMode
import com.lanranex.module.paymentpos.internal.tlv.CardReadType
import com.lanranex.module.paymentpos.internal.tlv.FieldKey
import com.lanranex.module.paymentpos.internal.tlv.ProcessingType
import com.lanranex.module.paymentpos.internal.tlv.TlvMap
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal abstract class DataMessage(
    code: String,
    payload: ByteArray,
    processor: SessionContext?
) : Message(
    code,
    payload,
    processor
) {

    /**
     * These getters call fromCode on every access, so they always reflect the current code
     * strings, including values written after parsing.
     */
    val cardMode get() = CardMode.fromCode(cardModeCode)
    val cardMedia get() = CardMediaType.fromCode(cardMediaCode)
    val processingType get() = ProcessingType.fromCode(processingCode)
    val cardRead get() = CardReadType.fromCode(cardReadCode)

    /**
     * Lazy, so the value is read from the shared values map on first access and kept; later
     * changes to the map are not seen.
     */
    val donations: String? by lazy { values.get(FieldKey.DONATIONS) }

    var pan: String? = null
    var cardModeCode: String? = null
    var cardMediaCode: String? = null
    var merchantCategory: String? = null
    var additionalInfo: String? = null
    var languageCode: String? = null
    var extraCode: String? = null
    var pinPresent: Boolean? = null
    var slotNumber: Int? = null
    var trackData: TlvMap? = null
    var cardReadCode: String? = null
    var cardholderName: String? = null
    var terminalCode: String? = null
    var merchantGroup: String? = null
    var extraData: String? = null

    var issuerData: String? = null
    var terminalInfo: String? = null
    var responseCode: String? = null
    var checkValue: Short? = null
    var sequenceNumber: String? = null

    var approvalCode: String? = null
    var processingCode: String? = null
    var serviceCode: String? = null
    var receiptData: String? = null
    var partialFlag: Boolean? = null
    var hostData: String? = null
    var tagList: String? = null

    /** Named-argument form used by the 0010, 0200, 0300, 0320 and 0400 messages. */
    constructor(data: ByteArray, messageCode: String, transactionInfo: SessionContext?) : this(messageCode, data, transactionInfo)

    /**
     * Delegates to cardMediaCode, so setting statusCode also changes cardMedia and cardMediaType.
     */
    var statusCode: String? by this::cardMediaCode
    var formatCode: String? = null
    var hasSecondaryData: Boolean? = null
    var transmissionFlag: String? = null
    var body: String? = null
    var posGroup: String? = null
    var isPinPad: Boolean? = null
    var counter: Int? = null
    var dataBlock: String? = null
    var extraBlock: String? = null
    var resultCode: String? = null
    var traceCode: String? = null
    var cardVerificationInfo: String? = null
    var cvvCode: String? = null
    var serviceType: String? = null
    var isB3: Boolean? = null
    var isB23: Boolean? = null
    var cardEntryMode: String? = null
    var transactionAmount: String? = null
    var specialFlag: String? = null
    var trackTwo: String? = null
    var trackThree: String? = null
    var emvBlock: String? = null
    var cardSequence: String? = null
    var cvmResults: String? = null
    var cryptogram: String? = null
    var auxBlock: String? = null
    var systemCode: String? = null
    var accountData: String? = null
    var reasonCode: String? = null
    var placeholderCode: String? = null
    var additionalData: String? = null
    var marker: String? = null
    var secondaryTrack: String? = null
    var isDonations: String? = null

    /** Card read result as PaymentMapper.buildAccount reads it. */
    var isExpiredCard: Boolean? = null
    var cardServiceCode: String? = null
    var trackPresent: Boolean? = null
    var expiryDate: String? = null
    var track1: String? = null
    var track2: String? = null

    /** The same slots under the names the 0010 family reads and writes them with. */
    var cardNumber: String? by this::pan
    /**
     * pinBlock and securityBlock both delegate to issuerData, so all three names read and write
     * one slot, the same one that loadFromResponse and the 0100 parser set.
     */
    var pinBlock: String? by this::issuerData
    var securityBlock: String? by this::issuerData
    var terminalData: String? by this::terminalInfo
    /**
     * Delegates to checkValue, so it holds the same short that the 0100 parser derives from one
     * hex digit.
     */
    var shortCode: Short? by this::checkValue
    var terminalSequence: String? by this::sequenceNumber
    val cardMediaType get() = cardMedia

    /** [length] characters of the payload from [offset]. */
    protected fun readField(offset: Int, length: Int): String = readString(offset, length)

    /**
     * Reads the optional block "A", a three-digit length and the value into [additionalData], then
     * the proprietary '@' fields; returns the offset after both.
     */
    protected fun parseAdditionalData(offset: Int): Int {
        var position = offset
        // Requires at least four bytes left, for the "A" marker and its three length digits. For
        // example, "A005hello" at offset 10 sets additionalData to "hello" and moves position to
        // 19; non-digit length digits throw NumberFormatException.
        if (length > position + 3 && readString(position, 1) == "A") {
            val size = readString(position + 1, 3).toInt()
            additionalData = readString(position + 4, size)
            position += 4 + size
        }
        // The rest of the payload from position goes to Message.readField, which passes it to
        // ProcessingRules.parse.
        return readField(position)
    }

    /**
     * The five fields must be copied before onBeforeEncode runs, because an override such as the
     * 0100 one builds the new payload from them.
     */
    fun loadFromResponse(response : PinEntryResult){
        responseCode = response.responseCode
        issuerData = response.issuerData
        terminalInfo = response.terminalInfo
        checkValue = response.checkValue
        sequenceNumber = response.sequenceNumber

        onBeforeEncode()
    }

    /**
     * The default leaves payload as received, so encode then sends the original bytes with the
     * copied fields ignored.
     */
    protected open fun onBeforeEncode(){}

}
