/*
 * Builds the public signature information for a transaction from an internal PrintRequest, copying
 * merchant, card, amount and authorization details field by field. Transaction kind, reading mode
 * and currency go through their own mappers, and everything else is copied unchanged.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.internal.mapper.CurrencyMapper.toCurrency
import com.lanranex.module.paymentpos.internal.mapper.ReadingTypeMapper.toReadingType
import com.lanranex.module.paymentpos.internal.mapper.TransactionTypeMapper.toTransactionType
import com.lanranex.module.paymentpos.internal.transaction.PrintRequest

internal object SignatureInformationMapper {
    /**
     * Fields are read with this@ labels because the target object has properties of the same
     * names. An unlabelled read would resolve to the target's own property instead.
     */
    fun PrintRequest.toSignatureInformation() = TransactionRequestSignatureInformation().apply {
        // kind and readingMode exist only on the source, so they need no label.
        type = kind.toTransactionType()
        readingType = readingMode.toReadingType()
        isVISAContactless = this@toSignatureInformation.isVISAContactless
        commerceName = this@toSignatureInformation.commerceName
        commerceAddress = this@toSignatureInformation.commerceAddress
        commerceTown = this@toSignatureInformation.commerceTown
        commerceProvince = this@toSignatureInformation.commerceProvince
        commerceNumber = this@toSignatureInformation.commerceNumber
        serialNumber = this@toSignatureInformation.serialNumber
        // The source's dateTime feeds the target's datetime.
        datetime = this@toSignatureInformation.dateTime
        cardCardholderName = this@toSignatureInformation.cardCardholderName
        cardPAN = this@toSignatureInformation.cardPAN
        cardSequenceNumber = this@toSignatureInformation.cardSequenceNumber
        cardAID = this@toSignatureInformation.cardAID
        cardAIDLabel = this@toSignatureInformation.cardAIDLabel
        transactionNumber = this@toSignatureInformation.transactionNumber
        amount = this@toSignatureInformation.amount
        // A null currency is kept as null.
        currency = this@toSignatureInformation.currency?.toCurrency()
        bankName = this@toSignatureInformation.bankName
        authorizationCode = this@toSignatureInformation.authorizationCode
        operationNumber = this@toSignatureInformation.operationNumber
        reference = this@toSignatureInformation.reference
    }

    @JvmName("signatureInformationOf")
    fun toSignatureInformation(request: PrintRequest) = request.toSignatureInformation()
}
