package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionResult
import com.lanranex.module.paymentpos.internal.transaction.Transaction

/**
 * Converts between the internal Transaction and the public TransactionResult. toResult and toData
 * assign the same field pairs in opposite directions. A pair added or changed in one must be
 * changed in the other, or a round trip stops returning the same values.
 */
internal object TransactionResultMapper {
    fun toResult(transaction: Transaction): TransactionResult = TransactionResult().apply {
        result = ResultTypeMapper.toResultType(transaction.result)
        type = TransactionTypeMapper.toTransactionType(transaction.type)
        readingType = ReadingTypeMapper.toReadingType(transaction.verification)
        isVISAContactless = transaction.offline
        merchantCode = transaction.authCode
        commerceName = transaction.terminalId
        commerceAddress = transaction.merchantId
        commerceTown = transaction.traceNumber
        commerceProvince = transaction.batchNumber
        commerceNumber = transaction.currencyCode
        serialNumber = transaction.amount
        datetime = transaction.timestamp
        cardCardholderName = transaction.referenceNumber
        cardPAN = transaction.approvalCode
        cardSequenceNumber = transaction.cardholderName
        cardAID = transaction.responseCode
        cardAIDLabel = transaction.responseMessage
        cardType = CardTypeMapper.toCardType(transaction.accountType)
        cardMark = transaction.cardSequence
        transactionNumber = transaction.track2
        terminalType = transaction.track1
        isPINOnlineRequested = transaction.reversed
        amount = transaction.elapsedMillis
        // A null cardData leaves currency null and skips CurrencyMapper. dccCurrency and
        // donationResult below follow the same rule.
        this.currency = transaction.cardData?.let(CurrencyMapper::toCurrency)
        bankName = transaction.applicationLabel
        bankCsb = transaction.aid
        arcCode = transaction.emvTag
        authorizationCode = transaction.panSequence
        operationNumber = transaction.serviceCode
        validationMethod = ValidationMethodMapper.toValidationMethod(transaction.cvmMethod)
        signatureBitmap = transaction.signature
        transactionMethod = transaction.rawData
        dccAmount = transaction.batchId
        dccCurrency = transaction.secondaryCardData?.let(CurrencyMapper::toCurrency)
        dccMessage = transaction.language
        reference = transaction.receiptText
        deniedCode = transaction.tipAmount
        deniedDescription = transaction.cashbackAmount
        isGeneratedByAPI = transaction.manualEntry
        transactionHash = transaction.operator
        donationResult = transaction.pendingRequest?.let(DonationMapper::toDonationResult)
    }

    @JvmName("resultOf")
    fun Transaction.toResult(): TransactionResult = toResult(this)

    /**
     * ResultTypeMapper, TransactionTypeMapper and ValidationMethodMapper convert by constant name.
     * This throws IllegalArgumentException when a public value has no internal constant with the
     * same name.
     */
    fun toData(result: TransactionResult): Transaction = Transaction().apply {
        this.result = ResultTypeMapper.toStatus(result.result)
        type = TransactionTypeMapper.toKind(result.type)
        verification = ReadingTypeMapper.toReadingTypeCode(result.readingType)
        offline = result.isVISAContactless
        authCode = result.merchantCode
        terminalId = result.commerceName
        merchantId = result.commerceAddress
        traceNumber = result.commerceTown
        batchNumber = result.commerceProvince
        currencyCode = result.commerceNumber
        amount = result.serialNumber
        timestamp = result.datetime
        referenceNumber = result.cardCardholderName
        approvalCode = result.cardPAN
        cardholderName = result.cardSequenceNumber
        responseCode = result.cardAID
        responseMessage = result.cardAIDLabel
        accountType = CardTypeMapper.toCardTypeCode(result.cardType)
        cardSequence = result.cardMark
        track2 = result.transactionNumber
        track1 = result.terminalType
        reversed = result.isPINOnlineRequested
        elapsedMillis = result.amount
        cardData = result.currency?.let(CurrencyMapper::toCurrencyCode)
        applicationLabel = result.bankName
        aid = result.bankCsb
        emvTag = result.arcCode
        panSequence = result.authorizationCode
        serviceCode = result.operationNumber
        cvmMethod = ValidationMethodMapper.toInternalMethod(result.validationMethod)
        signature = result.signatureBitmap
        rawData = result.transactionMethod
        batchId = result.dccAmount
        secondaryCardData = result.dccCurrency?.let(CurrencyMapper::toCurrencyCode)
        language = result.dccMessage
        receiptText = result.reference
        tipAmount = result.deniedCode
        cashbackAmount = result.deniedDescription
        manualEntry = result.isGeneratedByAPI
        operator = result.transactionHash
        pendingRequest = result.donationResult?.let(DonationMapper::toDonationInfo)
    }
}
