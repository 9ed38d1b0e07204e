/*
 * Converts donation outcomes both ways, field by field, between the internal DonationInfo and the
 * public DonationResult. Status and result pass through ResultTypeMapper and currency through
 * CurrencyMapper. timestamp and datetime are two names for the same value.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.DonationResult
import com.lanranex.module.paymentpos.internal.mapper.CurrencyMapper.toCurrency
import com.lanranex.module.paymentpos.internal.mapper.CurrencyMapper.toCurrencyCode
import com.lanranex.module.paymentpos.internal.mapper.ResultTypeMapper.toResultType
import com.lanranex.module.paymentpos.internal.mapper.ResultTypeMapper.toStatus
import com.lanranex.module.paymentpos.internal.transaction.DonationInfo

internal object DonationMapper {
    /**
     * The this@ labels are needed because the new object has properties with the same names. An
     * unlabelled right-hand side would read the new object's own property instead of the source's.
     */
    fun DonationInfo.toDonationResult() = DonationResult().apply {
        result = status.toResultType()
        merchantCode = this@toDonationResult.merchantCode
        commerceName = this@toDonationResult.commerceName
        commerceNumber = this@toDonationResult.commerceNumber
        datetime = timestamp
        amount = this@toDonationResult.amount
        // A null currency stays null instead of being mapped.
        currency = this@toDonationResult.currency?.toCurrency()
        bankName = this@toDonationResult.bankName
        bankCsb = this@toDonationResult.bankCsb
        authorizationCode = this@toDonationResult.authorizationCode
        operationNumber = this@toDonationResult.operationNumber
        deniedCode = this@toDonationResult.deniedCode
        deniedDescription = this@toDonationResult.deniedDescription
    }

    fun DonationResult.toDonationInfo() = DonationInfo().apply {
        status = result.toStatus()
        merchantCode = this@toDonationInfo.merchantCode
        commerceName = this@toDonationInfo.commerceName
        commerceNumber = this@toDonationInfo.commerceNumber
        timestamp = this@toDonationInfo.datetime
        amount = this@toDonationInfo.amount
        // Currency goes back through CurrencyMapper's lookup by code.
        currency = this@toDonationInfo.currency?.toCurrencyCode()
        bankName = this@toDonationInfo.bankName
        bankCsb = this@toDonationInfo.bankCsb
        authorizationCode = this@toDonationInfo.authorizationCode
        operationNumber = this@toDonationInfo.operationNumber
        deniedCode = this@toDonationInfo.deniedCode
        deniedDescription = this@toDonationInfo.deniedDescription
    }

    /**
     * The JvmName wrappers give Java callers distinct method names.
     */
    @JvmName("donationResultOf")
    fun toDonationResult(info: DonationInfo) = info.toDonationResult()

    @JvmName("donationInfoOf")
    fun toDonationInfo(result: DonationResult) = result.toDonationInfo()
}
