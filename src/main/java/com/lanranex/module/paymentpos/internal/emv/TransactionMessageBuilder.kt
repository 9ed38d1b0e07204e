/*
 * Builds and sends the terminal's outgoing transaction messages: purchases, reversals, card and
 * chip payments, manual sales, an ECO support check, and marking a transaction declined. Each
 * sender creates a fresh Transaction and takes its header from buildCommonFields, which draws on
 * the session, settings and clock. It then fills the bitmap and fields 3 to 6 of that message
 * before calling send. Card, chip and manual payments seed field 5 with terminal EMV settings via
 * buildEmvTags, and the chip path then overwrites segments with values read from the card's tag
 * data. Reversals and the ECO check confirm terminal sync only after send reports success.
 */
package com.lanranex.module.paymentpos.internal.emv

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.EntryMode as ConfigEntryMode
import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.defaults.SignatureRules
import com.lanranex.module.paymentpos.internal.defaults.TerminalSync
import com.lanranex.module.paymentpos.internal.events.LibraryVersion
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.events.TerminalRegistry
import com.lanranex.module.paymentpos.internal.localization.Localizer
import com.lanranex.module.paymentpos.internal.localization.MessageKey
import com.lanranex.module.paymentpos.internal.messages.AuthorizationMessage
import com.lanranex.module.paymentpos.internal.messages.FinancialRequest
import com.lanranex.module.paymentpos.internal.messages.ResponseMessage
import com.lanranex.module.paymentpos.internal.messages.AuthPrompt
import com.lanranex.module.paymentpos.internal.tlv.CardReadType
import com.lanranex.module.paymentpos.internal.tlv.ProcessingType
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.request.AuthorizationRequest
import com.lanranex.module.paymentpos.internal.request.ExtraDataRequest
import com.lanranex.module.paymentpos.internal.request.SegmentedRecord
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.TransactionRequest
import com.lanranex.module.paymentpos.internal.message.Transaction
import com.lanranex.module.paymentpos.internal.types.AuthMethod
import com.lanranex.module.paymentpos.internal.types.AuthResponse
import com.lanranex.module.paymentpos.internal.types.CardInterface
import com.lanranex.module.paymentpos.internal.types.EntryMode
import com.lanranex.module.paymentpos.internal.types.ErrorType
import com.lanranex.module.paymentpos.internal.types.Level
import com.lanranex.module.paymentpos.internal.types.SupportLevel
import com.lanranex.module.paymentpos.internal.types.MessageTransactionType

/**
 * The object holds no fields, and each builder creates its own Transaction, so separate calls
 * never share message state.
 */
internal object TransactionMessageBuilder {

    /**
     * Fills the header fields shared by every sender; withSync is passed to TerminalSync.syncData,
     * and isDonation switches the commerce number to the donations commerce setting.
     */
    private suspend fun buildCommonFields(
        session: SessionContext,
        protocol: ProtocolVersion,
        withSync: Boolean,
        isDonation: Boolean = false
    ): AuthorizationRequest {
        val tx = AuthorizationRequest()
        tx.setSyncData(TerminalSync.syncData(withSync))
        // This throws if the session has no serial number.
        tx.setSerialNumber(session.serialNumber!!)
        // When the chosen setting is absent, the commerce number falls back to an empty string
        // instead of failing.
        tx.setCommerceNumber(SettingsManager.getValue(
            if (!isDonation) ConfigKey.COMMERCE_NUMBER else ConfigKey.DONATIONS_COMMERCE, ""
        ))
        tx.setLanguage("Español")
        tx.setDateTime(PosMessage.formatDateTime(Clock.now(), "yyyyMMddHHmmss"))
        tx.setDate(PosMessage.formatDateTime(Clock.today(), "yyyyMMddHHmmss"))
        // The time is stored with its colons removed, so a clock value such as 14:05:09 becomes
        // 140509.
        tx.setTime(Clock.currentTime().replace(":", ""))
        tx.setStan(LibraryVersion.stan())
        tx.setLibraryVersion(LibraryVersion.version)
        // The support level depends only on the protocol version, e.g. PUP_1_8_4 or any later
        // version gives SUPPORTED and an earlier one gives NOT_SUPPORTED.
        tx.setSupportLevel(if (protocol >= ProtocolVersion.PUP_1_8_4) SupportLevel.SUPPORTED else SupportLevel.NOT_SUPPORTED)
        tx.setEntryMode(EntryMode.PHYSICAL)
        return tx
    }

    /**
     * Seeds three field 5 segments from terminal settings; buildChipPayment later keeps these
     * values only when the card's tag data lacks the matching tag.
     */
    private fun buildEmvTags(): SegmentedRecord {
        val field5 = SegmentedRecord()
        field5.setSegment11(SettingsManager.getValue(ConfigKey.EMV_TERMINAL_CAPABILITIES))
        field5.setSegment13(SettingsManager.getValue(ConfigKey.EMV_TERMINAL_TYPE))
        field5.setSegment16(SettingsManager.getValue(ConfigKey.EMV_APPLICATION_VERSION))
        return field5
    }

    /**
     * Sends a PUP message and returns the Transaction whatever send reports, so callers must
     * inspect the result themselves.
     */
    suspend fun buildPurchase(field1Value: String, session: SessionContext, response: ResponseMessage): Transaction {
        val tx = Transaction()
        val m = tx.message
        m.header = buildCommonFields(session, response.category, true)
        m.bitmap.setCurrency(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978"))
        m.bitmap.setTransactionType(MessageTransactionType.PUP)
        m.field6 = ExtraDataRequest()
        m.field6.setField1(field1Value)
        m.field6.setField3(response.referenceNumber)
        // A plain purchase always sends "0" here, which is the only difference from
        // buildPurchaseWithReference.
        m.field6.setField4("0")
        tx.send()
        return tx
    }

    suspend fun buildPurchaseWithReference(field1Value: String, session: SessionContext, response: ResponseMessage, reference: String): Transaction {
        val tx = Transaction()
        val m = tx.message
        m.header = buildCommonFields(session, response.category, true)
        m.bitmap.setCurrency(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978"))
        m.bitmap.setTransactionType(MessageTransactionType.PUP)
        m.field6 = ExtraDataRequest()
        m.field6.setField1(field1Value)
        m.field6.setField3(response.referenceNumber)
        m.field6.setField4(reference)
        tx.send()
        return tx
    }

    /**
     * Unlike the other builders this returns nothing, so the caller learns the outcome only
     * through side effects.
     */
    suspend fun buildReversal(original: Transaction, session: SessionContext, response: ResponseMessage) {
        val tx = Transaction()
        val m = tx.message
        m.header = buildCommonFields(session, response.category, true)
        // A reversal copies amount, currency, type data and fields 5 and 6 from the original.
        // Authorization code and operation number come from the original's response, not its request.
        m.bitmap.setAmountText(original.message.bitmap.amountText)
        m.bitmap.setCurrency(original.message.bitmap.currency)
        m.bitmap.setTransactionType(MessageTransactionType.REVERSAL)
        m.bitmap.setExtraData(original.message.bitmap.extraData)
        m.field3.setKind(original.message.field3.kind)
        m.field3.setAuthorizationCode(original.response.details.authorizationCode)
        m.field3.setOperationNumber(original.response.details.operationNumber)
        m.field3.setTransactionDate(PosMessage.formatDateTime(Clock.today(), "ddMMyy"))
        m.field5 = original.message.field5
        m.field6 = original.message.field6
        val approved = tx.send()
        // Sync is confirmed only when the reversal was approved and the transaction reports it
        // needs sync; a failed send skips confirmation.
        if (approved && tx.needsSync()) TerminalSync.syncConfirm()
    }

    @JvmStatic
    fun markDeclined(tx: Transaction, response: AuthorizationMessage, reason: String) {
        tx.response.result.response = AuthResponse.DENIED
        tx.response.shortResponse.setDeniedCode("AAC")
        tx.response.shortResponse.setDeniedDescription(Localizer.translate(MessageKey.ERROR_AAC, reason))
        // Read statuses map to an error mode in field 5; any status not listed leaves the field 5
        // mode unchanged.
        when (response.status) {
            CardReadType.INVALID_CARD, CardReadType.INCORRECT_APPLICATION -> tx.message.field5.setMode(ErrorType.CHIP_ERROR)
            CardReadType.CANCELLED, CardReadType.CARD_EXTRACTED -> tx.message.field5.setMode(ErrorType.TERMINAL_ERROR)
            CardReadType.DENIED -> tx.message.field5.setMode(ErrorType.ERRONEOUS_CRYPTOGRAM)
            else -> {}
        }
        // readResponse runs after the denial fields are set, so it sees the transaction as already
        // denied.
        tx.readResponse()
    }

    suspend fun checkEcoSupport(session: SessionContext, response: ResponseMessage): Boolean {
        val tx = Transaction()
        val m = tx.message
        // The header is built without sync data, and the currency falls back to "978" when the
        // setting is missing.
        m.header = buildCommonFields(session, response.category, false)
        m.bitmap.setTransactionType(MessageTransactionType.ECO)
        m.bitmap.setCurrency(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978"))
        val ok = tx.send()
        // Confirmation runs only after a successful send, so a false result leaves terminal sync
        // untouched.
        if (!ok) return false
        TerminalSync.syncConfirm()
        return true
    }

    /**
     * Used as an expression, this when must cover every ConfigEntryMode value, so adding a value
     * there requires a new branch here.
     */
    private fun toEntryMode(m: ConfigEntryMode): CardInterface = when (m) {
        ConfigEntryMode.MAGSTRIPE -> CardInterface.MAGSTRIPE
        ConfigEntryMode.MANUAL -> CardInterface.MANUAL_PRESENT
        ConfigEntryMode.CHIP -> CardInterface.CHIP
        ConfigEntryMode.CONTACTLESS_CHIP -> CardInterface.CONTACTLESS_CHIP
        ConfigEntryMode.CONTACTLESS_MAGSTRIPE -> CardInterface.CONTACTLESS_MAGSTRIPE
        ConfigEntryMode.NFC_MAGSTRIPE -> CardInterface.NFC_MAGSTRIPE
        ConfigEntryMode.NFC_CHIP -> CardInterface.NFC_CHIP
        ConfigEntryMode.NONE -> CardInterface.NONE
    }

    /**
     * Sends with sync data in the header and always asks for the QUESTION auth method.
     */
    suspend fun buildCardPayment(request: TransactionRequest, session: SessionContext, response: ResponseMessage): Transaction {
        val tx = Transaction()
        val m = tx.message
        m.header = buildCommonFields(session, response.category, true)
        m.bitmap.setAmountText(request.amount.toString())
        m.bitmap.setCurrency(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978"))
        m.bitmap.setTransactionType(SignatureRules.toTransactionType(request.transactionType))
        m.bitmap.setAuthMethod(AuthMethod.QUESTION)
        // Optional request values are set only when present, so absent ones keep whatever defaults
        // the message already holds.
        request.customerReference?.let { m.bitmap.setExtraData(it) }
        m.field3.setKind(toEntryMode(request.state))
        request.operationNumber?.let { m.field3.setOperationNumber(it) }
        request.authorizationCode?.let { m.field3.setAuthorizationCode(it) }
        request.transactionDate?.let { m.field3.setTransactionDate(it) }
        m.field5 = buildEmvTags()
        // A missing reader or secondary track sends an empty string.
        m.field6.setField2(request.reader?.secondaryTrack ?: "")
        tx.send()
        return tx
    }

    suspend fun buildChipPayment(request: TransactionRequest, session: SessionContext, response: ResponseMessage): Transaction {
        val tx = Transaction()
        val m = tx.message
        // Unlike buildCardPayment, the chip path builds its header without sync data and sets no
        // auth method.
        m.header = buildCommonFields(session, response.category, false)
        m.bitmap.setAmountText(request.amount.toString())
        m.bitmap.setCurrency(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978"))
        m.bitmap.setTransactionType(SignatureRules.toTransactionType(request.transactionType))
        request.customerReference?.let { m.bitmap.setExtraData(it) }
        m.field3.setKind(toEntryMode(request.state))
        request.operationNumber?.let { m.field3.setOperationNumber(it) }
        request.authorizationCode?.let { m.field3.setAuthorizationCode(it) }
        request.transactionDate?.let { m.field3.setTransactionDate(it) }
        // Any entry mode other than the three tap modes, including null, maps to Level.NONE.
        m.field3.setLevel(when (request.entryMode) {
            AuthPrompt.EntryMode.TAP_WITH_PIN -> Level.TAP_WITH_PIN
            AuthPrompt.EntryMode.TAP_REPEAT -> Level.TAP_REPEAT
            AuthPrompt.EntryMode.TAP_CHIP -> Level.TAP_CHIP
            else -> Level.NONE
        })
        // The card currency is sent as its numeric code converted to text, and only when the
        // request has one.
        request.cardCurrency?.let { m.field4.setValue(it.code.toString()) }
        m.field5 = buildEmvTags()
        m.field6.setField1(request.pinOnlineBox)
        m.field6.setField3(response.referenceNumber)
        val reader = request.reader
        m.field6.setField2(reader?.secondaryTrack ?: "")
        if (reader != null) {
            // The fallback flag is true only when the reader reports ProcessingType.FALLBACK.
            m.field5.setSegment23Flag(reader.processingType == ProcessingType.FALLBACK)
            // When track data is present, this card sequence value is later overwritten by the tag
            // read for segment 12.
            m.field5.setSegment12(reader.cardSequence ?: "")
            reader.trackData?.let { tlv ->
                m.field5.setSegment1(tlv["5F34"])
                m.field5.setSegment2(tlv["82"])
                m.field5.setSegment3(tlv["95"])
                m.field5.setSegment4(tlv["9A"])
                m.field5.setSegment5(tlv["9C"])
                m.field5.setSegment6(tlv["9F42"])
                m.field5.setSegment7(tlv["9F10"])
                m.field5.setSegment8(tlv["9F1A"])
                m.field5.setSegment9(tlv["9F26"])
                m.field5.setSegment10(tlv["9F27"])
                // Tags read with getOrDefault keep the configured value from buildEmvTags when the
                // card omits them; the others take whatever the lookup returns.
                m.field5.setSegment11(tlv.getOrDefault("9F33", m.field5.segment11))
                m.field5.setSegment12(tlv["9F34"])
                m.field5.setSegment13(tlv.getOrDefault("9F35", m.field5.segment13))
                m.field5.setSegment14(tlv["9F36"])
                m.field5.setSegment15(tlv["9F37"])
                m.field5.setSegment16(tlv.getOrDefault("9F09", m.field5.segment16))
                m.field5.setSegment17(tlv["9B"])
                // First non-empty of tags 9F06, 84 and 4F
                var seg18 = tlv["9F06"]
                // For example, an empty 9F06 with a non-empty 84 fills segment 18 from 84, and 4F
                // is used only when both are empty.
                if (seg18.isEmpty()) seg18 = tlv["84"]
                if (seg18.isEmpty()) seg18 = tlv["4F"]
                m.field5.setSegment18(seg18)
                val seg19Raw = tlv["50"]
                // Segment 19 is the only value converted from hex to text before sending.
                m.field5.setSegment19(PosMessage.hexToText(seg19Raw))
                m.field5.setSegment20(tlv["8E"])
                m.field5.setSegment21(tlv["9F41"])
                m.field5.setSegment22(tlv["5F2A"])
                m.field5.setSegment25(tlv["9F5B"])
                m.field5.setSegment26(tlv["9F21"])
                m.field5.setSegment27(tlv["84"])
                m.field5.setSegment28(tlv["9F53"])
                m.field5.setSegment29(tlv["5F24"])
            }
            // The counter is appended to "3", so a counter of 5 sends "35"; this runs only when a
            // reader is present.
            m.field6.setField4("3" + reader.counter)
        }
        tx.send()
        return tx
    }

    /**
     * Uses the donations commerce number, and takes amount and currency from the donation request
     * rather than from settings.
     */
    suspend fun buildManualSale(request: TransactionRequest, session: SessionContext, response: ResponseMessage): Transaction {
        val tx = Transaction()
        val m = tx.message
        m.header = buildCommonFields(session, response.category, true, true)
        m.bitmap.setAmountText(request.donationRequest.amount.toString())
        m.bitmap.setCurrency(request.donationRequest.currency.code.toString())
        m.bitmap.setTransactionType(MessageTransactionType.SALE)
        request.customerReference?.let { m.bitmap.setExtraData(it) }
        // The card interface is always MANUAL_PRESENT here, whatever request.state holds.
        m.field3.setKind(CardInterface.MANUAL_PRESENT)
        m.field5 = buildEmvTags()
        m.field6.setField1(request.pinOnlineBox)
        m.field6.setField3(response.referenceNumber)
        m.field6.setField2(request.reader?.secondaryTrack ?: "")
        // Throws when the request has no reader, and by then the message fields above are already
        // set.
        val reader = request.reader!!
        // The payload depends on the terminal vendor
        var dataPayload = ""
        // The payload source is chosen by matching the session manufacturerCode against each vendor's
        // code.
        if (session.manufacturerCode == TerminalRegistry.VendorRegistry.PaxVendor.instance.code ||
            session.manufacturerCode == TerminalRegistry.VendorRegistry.VerifoneVendor.instance.code
        ) {
            // isDonations is copied from donations before FinancialRequest.build, and the encoded
            // request becomes the payload.
            reader.isDonations = reader.donations
            val fin = FinancialRequest.build(reader, response.category, session)
            dataPayload = fin.encode()
        } else if (session.manufacturerCode == TerminalRegistry.VendorRegistry.IngenicoVendor.instance.code) {
            // Ingenico terminals send the raw donations string, or nothing when it is null.
            dataPayload = reader.donations ?: ""
        }
        // When the manufacturerCode matches none of the listed vendors, the payload stays empty and field4
        // is just "3".
        m.field6.setField4("3$dataPayload")
        tx.send()
        return tx
    }
}
