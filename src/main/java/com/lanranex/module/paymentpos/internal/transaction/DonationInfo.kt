/*
 * Mutable record of a donation's status, merchant, amount, bank and denial details. A new instance
 * starts DENIED with amount 0, no currency, empty strings, null denial fields and a timestamp from
 * Clock.now() at construction.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.ResultStatus
import kotlinx.datetime.LocalDateTime

internal class DonationInfo {
    var status: ResultStatus = ResultStatus.DENIED
    var merchantCode: String = ""
    var commerceName: String = ""
    var commerceNumber: String = ""
    var timestamp: LocalDateTime = Clock.now()
    var amount: Long = 0L
    var currency: CurrencyCode? = null
    var bankName: String = ""
    var bankCsb: String = ""
    var authorizationCode: String = ""
    var operationNumber: String = ""
    var deniedCode: String? = null
    var deniedDescription: String? = null
}
