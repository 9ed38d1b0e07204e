package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import kotlinx.datetime.LocalDateTime

/**
 * Defaults describe a SALE with entry mode NONE, not VISA contactless, amount 0 and no currency. Any field
 * a caller does not set keeps these values.
 */
internal class PrintRequest {
    var kind: TransactionKind = TransactionKind.SALE
    var readingMode: EntryMode = EntryMode.NONE
    var isVISAContactless: Boolean = false
    var commerceName: String = ""
    var commerceAddress: String = ""
    var commerceTown: String = ""
    var commerceProvince: String = ""
    var commerceNumber: String = ""
    var serialNumber: String = ""
    /**
     * Evaluated per instance at construction; if never set, dateTime records when the request
     * object was made.
     */
    var dateTime: LocalDateTime = Clock.now()
    var cardCardholderName: String = ""
    var cardPAN: String = ""
    var cardSequenceNumber: String = ""
    var cardAID: String = ""
    var cardAIDLabel: String = ""
    var transactionNumber: String = ""
    var amount: Long = 0L
    var currency: CurrencyCode? = null
    var bankName: String = ""
    var authorizationCode: String = ""
    var operationNumber: String = ""
    var reference: String? = null
}
