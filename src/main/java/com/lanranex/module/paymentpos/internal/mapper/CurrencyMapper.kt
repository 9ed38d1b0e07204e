package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.Currency
import com.lanranex.module.paymentpos.internal.model.CurrencyCode

internal object CurrencyMapper {
    fun CurrencyCode.toCurrency() = Currency(code, name, symbol, decimals, numericCode)

    fun Currency.toCurrencyCode() = CurrencyCode.fromCode(code)
}
