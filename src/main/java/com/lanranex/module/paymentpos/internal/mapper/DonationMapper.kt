package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.DonationResult
import com.lanranex.module.paymentpos.internal.mapper.CurrencyMapper.toCurrency
import com.lanranex.module.paymentpos.internal.mapper.CurrencyMapper.toCurrencyCode
import com.lanranex.module.paymentpos.internal.mapper.ResultTypeMapper.toResultType
import com.lanranex.module.paymentpos.internal.mapper.ResultTypeMapper.toStatus
import com.lanranex.module.paymentpos.internal.transaction.DonationInfo

internal object DonationMapper {
    fun DonationInfo.toDonationResult() = DonationResult().apply {
        result = status.toResultType()
        merchantCode = this@toDonationResult.merchantCode
        commerceName = receipt
        commerceNumber = statusMessage
        datetime = timestamp
        amount = this@toDonationResult.amount
        currency = this@toDonationResult.currency?.toCurrency()
        bankName = this@toDonationResult.bankName
        bankCsb = bankCode
        authorizationCode = approvalCode
        operationNumber = reference
        deniedCode = description
        deniedDescription = note
    }

    fun DonationResult.toDonationInfo() = DonationInfo().apply {
        status = result.toStatus()
        merchantCode = this@toDonationInfo.merchantCode
        receipt = commerceName
        statusMessage = commerceNumber
        timestamp = this@toDonationInfo.datetime
        amount = this@toDonationInfo.amount
        currency = this@toDonationInfo.currency?.toCurrencyCode()
        bankName = this@toDonationInfo.bankName
        bankCode = bankCsb
        approvalCode = authorizationCode
        reference = operationNumber
        description = deniedCode
        note = deniedDescription
    }

    @JvmName("donationResultOf")
    fun toDonationResult(info: DonationInfo) = info.toDonationResult()

    @JvmName("donationInfoOf")
    fun toDonationInfo(result: DonationResult) = result.toDonationInfo()
}
