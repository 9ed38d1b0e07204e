package com.lanranex.module.paymentpos.internal.message

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.model.CardholderVerification
import com.lanranex.module.paymentpos.internal.transport.MessageContainer
import com.lanranex.module.paymentpos.internal.types.AuthResponse
import com.lanranex.module.paymentpos.internal.types.CardInterface
import com.lanranex.module.paymentpos.internal.types.Level

/**
 * One exchange with the authorization host: the request records in [message], the host's records
 * in [response], and the receipt data read from them.
 */
internal class Transaction {
    val message = PosMessage()
    val response = MessageContainer()

    /** The host authorized the operation. */
    var approved = false

    /** The answer carries a currency conversion. */
    var approvalRequired = false

    var isContactlessRequested = false
    val data = ReceiptData()
    val cardInfo = CardInfo()
    val card = Card()
    val terminal = Terminal()

    /**
     * Sends [message] to the host and reads its answer; true when the host authorized. A host that
     * cannot be reached, or a broken answer, throws.
     */
    suspend fun send(): Boolean {
        val frame = message.build()
        if (frame.isEmpty()) throw IllegalStateException("The host request could not be encoded")
        response.parseMessage(HostLink().exchange(frame))
        readResponse()
        return approved
    }

    /** The host asked for the request to be confirmed: its answer echoes the request's sync data. */
    fun needsSync(): Boolean = response.headerBlock.syncText.isNotEmpty()

    /** Fills the receipt fields from the host's records in [response]; again after a card decline. */
    fun readResponse() {
        val header = response.headerBlock
        val record = response.result
        val cardData = response.trailerBlock
        val detail = response.cardBlock
        approved = record.response == AuthResponse.ACCEPTED
        data.card.tipAmount = response.shortResponse.firstField.ifEmpty { null }
        data.card.cashbackAmount = response.shortResponse.secondField.ifEmpty { null }
        data.merchant.applicationLabel = response.keyBlock.merchantName
        data.merchant.aid = response.keyBlock.responseCode
        data.merchant.panSequence = detail.authCode
        data.merchant.serviceCode = detail.rrn
        data.merchant.name = cardData.merchantName
        data.merchant.zip = header.headerValue
        data.merchant.bankCode = cardData.cardholderName
        data.merchant.bankName = cardData.pan
        data.merchant.accountType = cardData.serviceCode
        data.merchant.merchantId = cardData.additionalData
        data.merchant.reversed = cardData.isOnline
        data.payment.emvTag = detail.responseCode
        data.payment.bankCsb = cardData.cardSequence
        data.payment.arcCode = cardData.authCode
        data.payment.operation = detail.details
        data.payment.authorization = cardData.track1Data
        data.payment.batchNumber = cardData.terminalId
        data.commerce.number = cardData.merchantId
        data.commerce.terminal = header.headerText
        data.commerce.date = header.headerCode
        data.totals.amount = record.cardholderLabel
        data.totals.description = record.statusText.ifEmpty { null }
        cardInfo.transaction.currency = cardData.currencyCode
        card.issuer.brand = cardData.additionalData
        card.issuer.interfaceType = cardData.entryMode
    }

    class ReceiptData {
        val card = Denial()
        val merchant = Merchant()
        val payment = Payment()
        val commerce = Commerce()
        val totals = Totals()
        val conversion = Conversion()
    }

    class Denial {
        var tipAmount: String? = null
        var cashbackAmount: String? = null
    }

    class Merchant {
        var applicationLabel = ""
        var aid = ""
        var panSequence = ""
        var serviceCode = ""
        var name = ""
        var address = ""
        var town = ""
        var province = ""
        var zip = ""
        var bankCode = ""
        var bankName = ""
        var accountType = ""
        var merchantId = ""
        var reversed = false
    }

    class Payment {
        var emvTag = ""
        var bankCsb = ""
        var arcCode = ""
        var operation = ""
        var authorization = ""
        var batchNumber = ""
    }

    class Commerce {
        var number = ""
        var terminal = ""
        var date = ""
    }

    class Totals {
        var amount = ""
        var description: String? = null
    }

    class Conversion {
        var batchIdValue = ""
        var currencyValue = 0
        var cvm = CardholderVerification.NO_PIN_NO_SIGNATURE
    }

    class CardInfo {
        val transaction = CardTransaction()
        val data = CardVerification()
    }

    class CardTransaction {
        var currency = ""
    }

    class CardVerification {
        var pin = ""
    }

    class Card {
        val entry = Entry()
        val issuer = Issuer()
    }

    class Entry {
        var entryCode = ""
        var isContactlessCapable = false
    }

    class Issuer {
        var brand = ""
        var interfaceType = CardInterface.NONE
    }

    class Terminal {
        val profileObj = Profile()
    }

    class Profile {
        var level = Level.NONE
        var contactless = false

        fun hasContactless(): Boolean = contactless
    }
}
