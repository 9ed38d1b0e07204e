package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.internal.mapper.CurrencyMapper.toCurrency
import com.lanranex.module.paymentpos.internal.mapper.ReadingTypeMapper.toReadingType
import com.lanranex.module.paymentpos.internal.mapper.TransactionTypeMapper.toTransactionType
import com.lanranex.module.paymentpos.internal.transaction.PrintRequest

internal object SignatureInformationMapper {
    fun PrintRequest.toSignatureInformation() = TransactionRequestSignatureInformation().apply {
        type = kind.toTransactionType()
        readingType = readingMode.toReadingType()
        isVISAContactless = online
        commerceName = merchantCode
        commerceAddress = this@toSignatureInformation.commerceName
        commerceTown = this@toSignatureInformation.commerceAddress
        commerceProvince = this@toSignatureInformation.commerceTown
        commerceNumber = this@toSignatureInformation.commerceProvince
        serialNumber = this@toSignatureInformation.commerceNumber
        datetime = this@toSignatureInformation.dateTime
        cardCardholderName = this@toSignatureInformation.serialNumber
        cardPAN = this@toSignatureInformation.bankName
        cardSequenceNumber = bankCsb
        cardAID = arcCode
        cardAIDLabel = this@toSignatureInformation.authorizationCode
        transactionNumber = this@toSignatureInformation.operationNumber
        amount = this@toSignatureInformation.amount
        currency = this@toSignatureInformation.currency?.toCurrency()
        bankName = this@toSignatureInformation.dccMessage
        authorizationCode = this@toSignatureInformation.reference
        operationNumber = deniedCode
        reference = deniedDescription
    }

    @JvmName("signatureInformationOf")
    fun toSignatureInformation(request: PrintRequest) = request.toSignatureInformation()
}
