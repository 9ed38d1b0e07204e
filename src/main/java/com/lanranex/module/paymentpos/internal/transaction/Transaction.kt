/*
 * Holds the data for one payment transaction as a mutable record with no behaviour of its own.
 * Callers create it and then assign fields one at a time. Until a field is set, text fields hold
 * empty strings, optional values hold null, and the enums start at fixed defaults.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.model.AccountType
import com.lanranex.module.paymentpos.internal.model.CardholderVerification
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.ResultStatus
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.defaults.Clock

import kotlinx.datetime.LocalDateTime

/**
 * Mutable transaction record.
 */
internal class Transaction {
    /**
     * Starts as DENIED, so a record whose result is never assigned reads as denied.
     */
    var result: ResultStatus = ResultStatus.DENIED
    var type: TransactionKind = TransactionKind.SALE
    var readingType: EntryMode = EntryMode.NONE
    var isVISAContactless: Boolean = false
    var merchantCode: String = ""
    var commerceName: String = ""
    var commerceAddress: String = ""
    var commerceTown: String = ""
    var commerceProvince: String = ""
    var commerceNumber: String = ""
    var serialNumber: String = ""
    /**
     * Clock.now() runs once, when the instance is created, not when the other fields are filled in
     * later.
     */
    var timestamp: LocalDateTime = Clock.now()
    var cardCardholderName: String = ""
    var cardPAN: String = ""
    var cardSequenceNumber: String = ""
    var cardAID: String = ""
    var cardAIDLabel: String = ""
    var accountType: AccountType = AccountType.OTHER
    var cardMark: String = ""
    var transactionNumber: String = ""
    var terminalType: String = ""
    var isPINOnlineRequested: Boolean = false
    /**
     * Stays 0 until assigned. The currency below stays null until set, so readers must handle an
     * amount that has no currency.
     */
    var amount: Long = 0L
    var currency: CurrencyCode? = null
    var bankName: String = ""
    var bankCsb: String = ""
    var arcCode: String = ""
    var authorizationCode: String = ""
    var operationNumber: String = ""
    var cvmMethod: CardholderVerification = CardholderVerification.NO_PIN_NO_SIGNATURE
    /**
     * A ByteArray is stored by reference, so later changes to the assigned array show through this
     * field.
     */
    var signature: ByteArray? = null
    var transactionMethod: String = ""
    /**
     * The three DCC fields are nullable and set independently. Nothing here keeps them consistent
     * with each other.
     */
    var dccAmount: Long? = null
    var dccCurrency: CurrencyCode? = null
    var dccMessage: String? = null
    var reference: String? = null
    /**
     * Unlike serialNumber, which starts as an empty string, the denied code and text use null when absent.
     */
    var deniedCode: String? = null
    var deniedDescription: String? = null
    var isGeneratedByAPI: Boolean = false
    var transactionHash: String? = null
    var donationResult: DonationInfo? = null
}
