/*
 * Carries one authorization exchange: the request records in message, the parsed answer in
 * response, and mutable holders for receipt, card and terminal data. send encodes message, passes
 * the frame to a new HostLink, parses the returned frame into response and then calls
 * readResponse, so the holders reflect the last answer. readResponse only copies values out of
 * response's blocks and sets approved, so it can be rerun after response changes. The nested
 * classes are plain field holders with empty, null or NONE defaults, and readResponse leaves some
 * of them untouched.
 */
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
    var hasCurrencyConversion = false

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
        // An empty encoding is refused before any host connection is attempted.
        val frame = message.build()
        if (frame.isEmpty()) throw IllegalStateException("The host request could not be encoded")
        // A new HostLink is built on each call, and its IOExceptions propagate, so on failure
        // response and the receipt fields keep their earlier values.
        response.parseMessage(HostLink().exchange(frame))
        // Must follow parseMessage, since readResponse reads only from response.
        readResponse()
        return approved
    }

    /** The host asked for the request to be confirmed: its answer echoes the request's sync data. */
    fun needsSync(): Boolean = response.headerBlock.syncText.isNotEmpty()

    /** Fills the receipt fields from the host's records in [response]; again after a card decline. */
    fun readResponse() {
        val header = response.headerBlock
        val record = response.result
        val cardData = response.cardBlock
        val detail = response.detailBlock
        // Only AuthResponse.ACCEPTED approves; every other response value, including a denial,
        // leaves approved false.
        approved = record.response == AuthResponse.ACCEPTED
        // ifEmpty maps an empty code to null, so an answer without denial data clears deniedCode
        // instead of storing "".
        data.card.deniedCode = response.shortResponse.deniedCode.ifEmpty { null }
        data.card.deniedDescription = response.shortResponse.deniedDescription.ifEmpty { null }
        data.merchant.bankName = response.bankBlock.bankName
        data.merchant.bankCsb = response.bankBlock.bankCsb
        data.merchant.authorizationCode = detail.authCode
        data.merchant.operationNumber = detail.rrn
        data.merchant.name = cardData.merchantName
        data.merchant.commerceNumber = header.commerceNumber
        data.merchant.cardholderName = cardData.cardholderName
        data.merchant.cardPAN = cardData.pan
        data.merchant.accountType = cardData.accountType
        // cardBrand is also copied to card.issuer.brand below, so both hold the same text.
        data.merchant.cardMark = cardData.cardBrand
        data.merchant.isPINOnlineRequested = cardData.isPinOnlineRequested
        data.payment.arcCodeHex = detail.arcCodeHex
        data.payment.cardSequenceNumber = cardData.cardSequence
        data.payment.cardAID = cardData.aid
        data.payment.transactionNumber = detail.transactionNumber
        data.payment.applicationLabel = cardData.applicationLabel
        data.payment.terminalType = cardData.terminalType
        data.commerce.merchantCode = cardData.merchantId
        data.commerce.serialNumber = header.serialNumber
        data.commerce.date = header.dateTime
        data.totals.amount = record.amount
        // An empty reference becomes null, as with the denial fields.
        data.totals.reference = record.reference.ifEmpty { null }
        cardInfo.transaction.currency = cardData.currencyCode
        card.issuer.brand = cardData.cardBrand
        card.issuer.interfaceType = cardData.entryMode
    }

    /**
     * Ticket data grouped by section; readResponse fills each group except conversion, and leaves
     * merchant address, town and province at "".
     */
    class ReceiptData {
        val card = Denial()
        val merchant = Merchant()
        val payment = Payment()
        val commerce = Commerce()
        val totals = Totals()
        val conversion = Conversion()
    }

    class Denial {
        var deniedCode: String? = null
        var deniedDescription: String? = null
    }

    class Merchant {
        var bankName = ""
        var bankCsb = ""
        var authorizationCode = ""
        var operationNumber = ""
        var name = ""
        var address = ""
        var town = ""
        var province = ""
        var commerceNumber = ""
        var cardholderName = ""
        var cardPAN = ""
        var accountType = ""
        var cardMark = ""
        var isPINOnlineRequested = false
    }

    class Payment {
        var arcCodeHex = ""
        var cardSequenceNumber = ""
        var cardAID = ""
        var transactionNumber = ""
        var applicationLabel = ""
        var terminalType = ""
    }

    class Commerce {
        var merchantCode = ""
        var serialNumber = ""
        var date = ""
    }

    class Totals {
        var amount = ""
        var reference: String? = null
    }

    /**
     * Nothing in this file writes these fields, so they keep their defaults unless set elsewhere.
     */
    class Conversion {
        var dccAmount = ""
        var dccCurrency = 0
        var cvm = CardholderVerification.NO_PIN_NO_SIGNATURE
    }

    /**
     * readResponse sets only transaction.currency, and data.cvmResults stays "" here.
     */
    class CardInfo {
        val transaction = CardTransaction()
        val data = CardVerification()
    }

    class CardTransaction {
        var currency = ""
    }

    class CardVerification {
        var cvmResults = ""
    }

    /**
     * readResponse writes the issuer fields only, so entry keeps its defaults.
     */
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
        val profile = Profile()
    }

    class Profile {
        var level = Level.NONE
        var contactless = false

        fun hasContactless(): Boolean = contactless
    }
}
