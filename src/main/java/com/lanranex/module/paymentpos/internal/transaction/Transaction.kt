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
     * Defaults to DENIED, so a record whose result is never assigned reads as a failed transaction
     * rather than an approved one.
     */
    var result: ResultStatus = ResultStatus.DENIED
    var type: TransactionKind = TransactionKind.SALE
    var verification: EntryMode = EntryMode.NONE
    var offline: Boolean = false
    var authCode: String = ""
    var terminalId: String = ""
    var merchantId: String = ""
    var traceNumber: String = ""
    var batchNumber: String = ""
    var currencyCode: String = ""
    var amount: String = ""
    /**
     * Evaluated once per instance at construction, so it holds the creation time unless it is
     * later overwritten.
     */
    var timestamp: LocalDateTime = Clock.now()
    var referenceNumber: String = ""
    var approvalCode: String = ""
    var cardholderName: String = ""
    var responseCode: String = ""
    var responseMessage: String = ""
    var accountType: AccountType = AccountType.OTHER
    var cardSequence: String = ""
    var track2: String = ""
    var track1: String = ""
    var reversed: Boolean = false
    var elapsedMillis: Long = 0L
    var cardData: CurrencyCode? = null
    var applicationLabel: String = ""
    var aid: String = ""
    var emvTag: String = ""
    var panSequence: String = ""
    var serviceCode: String = ""
    var cvmMethod: CardholderVerification = CardholderVerification.NO_PIN_NO_SIGNATURE
    var signature: ByteArray? = null
    var rawData: String = ""
    var batchId: Long? = null
    var secondaryCardData: CurrencyCode? = null
    var language: String? = null
    var receiptText: String? = null
    /**
     * Unlike amount, which starts as an empty string, tip and cashback use null when absent.
     */
    var tipAmount: String? = null
    var cashbackAmount: String? = null
    var manualEntry: Boolean = false
    var operator: String? = null
    var pendingRequest: DonationInfo? = null
}
