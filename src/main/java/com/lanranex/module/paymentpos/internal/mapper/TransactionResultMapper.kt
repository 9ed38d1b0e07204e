/*
 * Copies every field between the internal Transaction and the public TransactionResult, in both
 * directions. Enum fields go through the per-field mappers. The nullable currency, DCC currency
 * and donation pass through CurrencyMapper or DonationMapper only when non-null, and the remaining
 * fields are assigned as they are. Some fields change name across the boundary: timestamp and
 * datetime, accountType and cardType, cvmMethod and validationMethod, signature and
 * signatureBitmap. A field added to either class must be copied in both toResult and toData,
 * otherwise the new object keeps that field's default.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionResult
import com.lanranex.module.paymentpos.internal.transaction.Transaction

internal object TransactionResultMapper {
    /**
     * apply runs the assignments with the new TransactionResult as receiver, so the left-hand
     * names set its properties while values are read from the transaction parameter. If any mapper
     * throws, such as valueOf on an enum name the target lacks, no result is returned.
     */
    fun toResult(transaction: Transaction): TransactionResult = TransactionResult().apply {
        result = ResultTypeMapper.toResultType(transaction.result)
        type = TransactionTypeMapper.toTransactionType(transaction.type)
        readingType = ReadingTypeMapper.toReadingType(transaction.readingType)
        isVISAContactless = transaction.isVISAContactless
        merchantCode = transaction.merchantCode
        commerceName = transaction.commerceName
        commerceAddress = transaction.commerceAddress
        commerceTown = transaction.commerceTown
        commerceProvince = transaction.commerceProvince
        commerceNumber = transaction.commerceNumber
        serialNumber = transaction.serialNumber
        datetime = transaction.timestamp
        cardCardholderName = transaction.cardCardholderName
        cardPAN = transaction.cardPAN
        cardSequenceNumber = transaction.cardSequenceNumber
        cardAID = transaction.cardAID
        cardAIDLabel = transaction.cardAIDLabel
        cardType = CardTypeMapper.toCardType(transaction.accountType)
        cardMark = transaction.cardMark
        transactionNumber = transaction.transactionNumber
        terminalType = transaction.terminalType
        isPINOnlineRequested = transaction.isPINOnlineRequested
        amount = transaction.amount
        // A null transaction.currency leaves currency null and skips CurrencyMapper. dccCurrency and
        // donationResult below follow the same rule.
        this.currency = transaction.currency?.let(CurrencyMapper::toCurrency)
        bankName = transaction.bankName
        bankCsb = transaction.bankCsb
        arcCode = transaction.arcCode
        authorizationCode = transaction.authorizationCode
        operationNumber = transaction.operationNumber
        validationMethod = ValidationMethodMapper.toValidationMethod(transaction.cvmMethod)
        signatureBitmap = transaction.signature
        transactionMethod = transaction.transactionMethod
        dccAmount = transaction.dccAmount
        dccCurrency = transaction.dccCurrency?.let(CurrencyMapper::toCurrency)
        dccMessage = transaction.dccMessage
        reference = transaction.reference
        deniedCode = transaction.deniedCode
        deniedDescription = transaction.deniedDescription
        isGeneratedByAPI = transaction.isGeneratedByAPI
        transactionHash = transaction.transactionHash
        donationResult = transaction.donationResult?.let(DonationMapper::toDonationResult)
    }

    /**
     * Renamed on the JVM because this extension and toResult(transaction) would otherwise compile
     * to the same signature.
     */
    @JvmName("resultOf")
    fun Transaction.toResult(): TransactionResult = toResult(this)

    /**
     * Mirrors toResult over the same 41 fields, so a Transaction converted there and back keeps
     * its values wherever each mapper pair is an exact inverse.
     */
    fun toData(result: TransactionResult): Transaction = Transaction().apply {
        // The this qualifier is required here. Inside apply, the parameter named result shadows
        // the Transaction's result property, so a bare result = would target the read-only
        // parameter and fail to compile, while result.result on the right reads the parameter.
        this.result = ResultTypeMapper.toStatus(result.result)
        type = TransactionTypeMapper.toKind(result.type)
        readingType = ReadingTypeMapper.toReadingTypeCode(result.readingType)
        isVISAContactless = result.isVISAContactless
        merchantCode = result.merchantCode
        commerceName = result.commerceName
        commerceAddress = result.commerceAddress
        commerceTown = result.commerceTown
        commerceProvince = result.commerceProvince
        commerceNumber = result.commerceNumber
        serialNumber = result.serialNumber
        timestamp = result.datetime
        cardCardholderName = result.cardCardholderName
        cardPAN = result.cardPAN
        cardSequenceNumber = result.cardSequenceNumber
        cardAID = result.cardAID
        cardAIDLabel = result.cardAIDLabel
        accountType = CardTypeMapper.toCardTypeCode(result.cardType)
        cardMark = result.cardMark
        transactionNumber = result.transactionNumber
        terminalType = result.terminalType
        isPINOnlineRequested = result.isPINOnlineRequested
        amount = result.amount
        currency = result.currency?.let(CurrencyMapper::toCurrencyCode)
        bankName = result.bankName
        bankCsb = result.bankCsb
        arcCode = result.arcCode
        authorizationCode = result.authorizationCode
        operationNumber = result.operationNumber
        // ValidationMethodMapper matches by constant name, so a validation method with no
        // CardholderVerification counterpart throws here.
        cvmMethod = ValidationMethodMapper.toInternalMethod(result.validationMethod)
        signature = result.signatureBitmap
        transactionMethod = result.transactionMethod
        dccAmount = result.dccAmount
        dccCurrency = result.dccCurrency?.let(CurrencyMapper::toCurrencyCode)
        dccMessage = result.dccMessage
        reference = result.reference
        deniedCode = result.deniedCode
        deniedDescription = result.deniedDescription
        isGeneratedByAPI = result.isGeneratedByAPI
        transactionHash = result.transactionHash
        donationResult = result.donationResult?.let(DonationMapper::toDonationInfo)
    }
}
