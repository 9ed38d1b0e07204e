/*
 * Builds a transaction request from a string parameter map and reads every field once, at
 * construction, through the ParamMap lookups. The type defaults to SALE, the amount to 0 and the
 * language to the configured setting. The operation number, authorization code, date and customer
 * reference stay null when absent.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.RequestKey
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.events.SettingsManager

internal open class TransactionRequest protected constructor(parameters: HashMap<String, String>) :
    ParamMap(parameters) {
    val transactionType: TransactionKind
    val amount: Long
    val operationNumber: String?
    val authorizationCode: String?
    val transactionDate: String?
    val customerReference: String?

    val language: String

    init {
        val defaultValue = TransactionKind.SALE
        // A type name that is present but unknown makes valueOf throw, so construction fails.
        transactionType = getValue(RequestKey.TRANSACTION_TYPE)
            ?.let { TransactionKind.valueOf(it) }
            ?: defaultValue
        // The amount is parsed as a whole Long: "1250" becomes 1250, while "12.50" throws
        // NumberFormatException.
        amount = getValueOrDefault(RequestKey.AMOUNT, "0").toLong()
        operationNumber = getValue(RequestKey.OPERATION_NUMBER)
        authorizationCode = getValue(RequestKey.AUTHORIZATION_CODE)
        transactionDate = getValue(RequestKey.TRANSACTION_DATE)
        customerReference = getValue(RequestKey.CUSTOMER_REFERENCE)

        // SettingsManager is queried on every construction, even when the request has its own
        // language, because the default argument is evaluated first.
        language = getValueOrDefault(RequestKey.LANGUAGE, SettingsManager.getValue(
            ConfigKey.LANGUAGE
        ))
    }
}
