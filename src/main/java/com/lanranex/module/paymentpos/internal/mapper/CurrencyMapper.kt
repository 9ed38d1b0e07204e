/*
 * Converts between the internal CurrencyCode and the public Currency by copying name, code,
 * symbol, decimals and description.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.Currency
import com.lanranex.module.paymentpos.internal.model.CurrencyCode

internal object CurrencyMapper {
    fun CurrencyCode.toCurrency() = Currency(name, code, symbol, decimals, description)

    /**
     * The reverse direction looks up only by code and ignores the other Currency fields.
     */
    fun Currency.toCurrencyCode() = CurrencyCode.fromCode(code)

    @JvmName("currencyOf")
    fun toCurrency(code: CurrencyCode) = code.toCurrency()

    @JvmName("currencyCodeOf")
    fun toCurrencyCode(currency: Currency) = currency.toCurrencyCode()
}
