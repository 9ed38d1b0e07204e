package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.tlv.CardMediaType
import com.lanranex.module.paymentpos.internal.tlv.CardMode
import com.lanranex.module.paymentpos.internal.tlv.CardReadType
import com.lanranex.module.paymentpos.internal.tlv.FieldKey
import com.lanranex.module.paymentpos.internal.tlv.ProcessingType
import com.lanranex.module.paymentpos.internal.tlv.TlvMap
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

/**
 * Holds card fields that subclasses fill in their init blocks. Subclasses rebuild payload in
 * onBeforeEncode so encode() reflects field changes.
 */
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
     * These getters recompute from the code strings on every access, so they follow later
     * assignments.
     */
    val cardMode get() = CardMode.fromCode(cardModeCode)
    val cardMedia get() = CardMediaType.fromCode(cardMediaCode)
    val processingType get() = ProcessingType.fromCode(processingCode)
    val cardRead get() = CardReadType.fromCode(cardReadCode)

    /**
     * The value is read from values once, on first access. Later changes to values are not seen.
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

    /**
     * Copies the response fields, then rebuilds payload so a later encode() carries them.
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
     * The default does nothing, leaving payload as received.
     */
    protected open fun onBeforeEncode(){}

}
